/*
 * Starts MainActivity under Robolectric and prints the app bar title and status, the navigation
 * drawer's items with their submenu entries marked [x] when checked, and the title and summary of
 * each top-level setting. It asserts nothing; the printed text is its result.
 */
package com.welnebex.readingmode2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.navigation.NavigationView;
import com.welnebex.readingmode2.mainscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric (see README): launches MainActivity through the app's own classes
 * and prints what the main screen shows. Surefire's default includes skip it; run it with
 * mvn test -Dtest=MainScreenStart
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what the activity posted while starting, so the printed texts show the
        // finished state.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title:  " + ((TextView) activity.findViewById(R.id.appbarTitleText)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.appbarStatusText)).getText());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        System.out.println("Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  " + item.getTitle());
            // The hasSubMenu check sits in the loop condition, so items without a submenu print no
            // nested lines.
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                MenuItem profile = item.getSubMenu().getItem(j);
                System.out.println("    [" + (profile.isChecked() ? "x" : " ") + "] " + profile.getTitle());
            }
        }
        PreferenceScreen settings = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getPreferenceScreen();
        System.out.println("Settings:");
        for (int i = 0; i < settings.getPreferenceCount(); i++) {
            // A preference with no summary prints its title alone, with no trailing colon.
            System.out.println("  " + settings.getPreference(i).getTitle()
                    + (settings.getPreference(i).getSummary() == null ? "" : ": " + settings.getPreference(i).getSummary()));
        }
    }
}

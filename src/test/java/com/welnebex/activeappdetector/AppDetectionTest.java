/*
 * Robolectric tests of app detection and of what builds on it. They cover the chooser that lists
 * installed apps and saves the ticked packages under a preference key, and AADService, which sees
 * the front app through usage stats and broadcasts when it crosses into or out of the chosen set.
 * They also cover RMService pausing and resuming on those events, and AADInterface passing on only
 * the events for its key. install registers fake packages and bringToFront adds usage stats that
 * make a package the newest used. awaitPoll bridges the service's polling and the main looper, so
 * assertions see the broadcasts that follow.
 */
package com.welnebex.activeappdetector;

import static com.welnebex.readingmode2.ServiceIntents.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.impl.RMService;
import com.welnebex.readingmode2.mainscreen.MainActivity;
import com.welnebex.readingmode2.mainscreen.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppDetectionTest {
    private Application app;
    private SharedPreferences defaults;
    /**
     * Each bringToFront call takes the next value, so every app brought forward has a later
     * last-used time than all before it.
     */
    private long lastUsed = 1000;

    @Before
    public void setUp() {
        // The flag is static and lives across tests in the same JVM, so it is reset to keep one
        // test's reading-mode state from leaking into the next.
        RMService.IS_SERVICE_STATUS_ACTIVE = false;
        app = RuntimeEnvironment.getApplication();
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void bringToFront(String packageName) {
        // Daily stats spanning from time 0 to half of Long.MAX_VALUE, so the entry covers the
        // present; each call adds a new entry rather than replacing an earlier one.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                        .setLastTimeUsed(lastUsed++).build());
    }

    /** Waits for AADService's next poll to see the given app, then delivers what it broadcast. */
    private static void awaitPoll(AADService service, String packageName) throws InterruptedException {
        // Checks mLastApp every 50 ms for up to 100 tries, about 5 seconds; if the service never
        // reports the app, the assertion below fails with the last app it did see.
        for (int i = 0; i < 100 && !packageName.equals(service.mLastApp); i++) Thread.sleep(50);
        assertEquals(packageName, service.mLastApp);
        // The poll's broadcast is posted to the main looper, so idling it delivers the broadcast
        // before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // For these fake packages the label comes from nonLocalizedLabel, which loadLabel returns
        // and which the chooser orders its rows by.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void chooserListsAppsByLabelAndSavesTheTicks() {
        install("com.example.zebra", "Zebra");
        install("com.example.apple", "Apple");
        defaults.edit().putStringSet("auto_pause_apps", new HashSet<>(Arrays.asList("com.example.zebra"))).commit();
        // AsyncTask work then runs on the calling thread instead of on a background executor, so
        // any task the activities start is done before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(app.getString(R.string.pref_choose_pause_apps)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("auto_pause_apps", intent.getStringExtra(AADInterface.EXTRA_KEY));

        ApplicationChooserListActivity chooser =
                Robolectric.buildActivity(ApplicationChooserListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.findViewById(R.id.allAppsListView);
        // This makes the ListView create its row views, so getChildAt returns rows whose
        // checkboxes can be read and clicked.
        shadowOf(list).populateItems();
        // The app's own package is installed too, and its label must sort between Apple and Zebra,
        // which makes three rows.
        String[] expected = {"com.example.apple", app.getPackageName(), "com.example.zebra"};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((PackageInfo) list.getAdapter().getItem(i)).packageName);
        }
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.chkBox)).isChecked());
        CheckBox zebraBox = list.getChildAt(2).findViewById(R.id.chkBox);
        assertTrue(zebraBox.isChecked());

        // Clicking the Apple row ticks it, and clicking Zebra's checkbox unticks it; both changes
        // must be saved, leaving {com.example.apple}.
        list.performItemClick(list.getChildAt(0), 0, 0);
        zebraBox.performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.example.apple")), defaults.getStringSet("auto_pause_apps", null));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.chkBox)).isChecked());
    }

    @Test
    public void chooserSortsManyAppsWithEqualLabels() {
        for (int i = 0; i < 200; i++) install("com.example.app" + i, "App " + i % 3);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ApplicationChooserListActivity chooser = Robolectric.buildActivity(ApplicationChooserListActivity.class,
                new Intent(app, ApplicationChooserListActivity.class).putExtra(AADInterface.EXTRA_KEY, "k")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = chooser.findViewById(R.id.allAppsListView);
        assertEquals(201, list.getAdapter().getCount());
        for (int i = 1; i < 201; i++) {
            assertTrue(label(list, i - 1).compareToIgnoreCase(label(list, i)) <= 0);
        }
    }

    private String label(ListView list, int position) {
        return ((PackageInfo) list.getAdapter().getItem(position)).applicationInfo.loadLabel(app.getPackageManager()).toString();
    }

    @Test
    public void readingModePausesAndResumesWithTheChosenApps() throws Exception {
        app.getSharedPreferences(app.getString(R.string.default_profile), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_auto_pause), true)
                .putBoolean(app.getString(R.string.pref_auto_resume), true).commit();
        defaults.edit().putStringSet("auto_pause_apps", new HashSet<>(Arrays.asList("com.example.video")))
                .putStringSet("auto_resume_apps", new HashSet<>(Arrays.asList("com.example.books"))).commit();
        bringToFront("com.example.video");

        ServiceController<RMService> readingMode = Robolectric.buildService(RMService.class,
                new Intent(app, RMService.class).setAction(RMService.INTENT_ACTION_RESUME)).create().startCommand(0, 1);
        ServiceController<AADService> detection =
                Robolectric.buildService(AADService.class, nextStarted(AADService.class)).create().startCommand(0, 1);
        try {
            awaitPoll(detection.get(), "com.example.video");
            readingMode.withIntent(nextStarted(RMService.class)).startCommand(0, 2);
            // Video in front pauses reading mode (status 0); books in front later resumes it
            // (status 1).
            assertEquals(0, readingMode.get().getServiceStatus());

            // Pausing made RMService start AADService again; passing that intent on comes before
            // books is brought forward, so the running detection has the request that makes books
            // count as a resume app.
            detection.withIntent(nextStarted(AADService.class)).startCommand(0, 2);
            bringToFront("com.example.books");
            awaitPoll(detection.get(), "com.example.books");
            readingMode.withIntent(nextStarted(RMService.class)).startCommand(0, 3);
            assertEquals(1, readingMode.get().getServiceStatus());
        } finally {
            // Destroying in finally stops the detection even when an assertion fails, so its
            // polling cannot run on into later tests.
            detection.destroy();
        }
    }

    @Test
    public void detectionBroadcastsOnlyWhenCrossingIntoOrOutOfTheChosenApps() throws Exception {
        defaults.edit().putStringSet("k", new HashSet<>(Arrays.asList("a", "b"))).commit();
        final StringBuilder events = new StringBuilder();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.append(intent.getStringExtra(AADInterface.EXTRA_KEY))
                        .append(intent.getBooleanExtra(AADInterface.EXTRA_ACTIVITY_STATE, true) ? "+" : "-");
            }
        }, new IntentFilter(AADInterface.INTENT_FILTER_ACTIVITY_CHANGE_EVENT));
        // c is in front before the service starts, so the first poll already sees an app outside
        // the set.
        bringToFront("c");
        ServiceController<AADService> detection = Robolectric.buildService(AADService.class,
                new Intent(app, AADService.class).putExtra(AADInterface.EXTRA_KEY, "k")).create().startCommand(0, 1);
        try {
            String[] fronts = {"c", "d", "a", "b", "e"};
            for (String front : fronts) {
                bringToFront(front);
                awaitPoll(detection.get(), front);
            }
            assertEquals("k+k-", events.toString());
        } finally {
            detection.destroy();
        }
    }

    @Test
    public void interfaceHandsOnOnlyEventsOfItsKey() {
        final StringBuilder calls = new StringBuilder();
        new AADInterface(app).startDetection("auto_pause_apps", new AADInterface.ActivityDetectedListener() {
            @Override
            public void selectedApplicationStarted() {
                calls.append("started ");
            }

            @Override
            public void selectedApplicationClosed() {
                calls.append("closed ");
            }
        });
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Intent event = new Intent(AADInterface.INTENT_FILTER_ACTIVITY_CHANGE_EVENT);
        broadcasts.sendBroadcastSync(event);
        broadcasts.sendBroadcastSync(new Intent(event).putExtra(AADInterface.EXTRA_KEY, "auto_resume_apps"));
        broadcasts.sendBroadcastSync(new Intent(event).putExtra(AADInterface.EXTRA_KEY, "auto_pause_apps")
                .putExtra(AADInterface.EXTRA_ACTIVITY_STATE, false));
        broadcasts.sendBroadcastSync(new Intent(event).putExtra(AADInterface.EXTRA_KEY, "auto_pause_apps"));
        assertEquals("closed started ", calls.toString());
    }
}

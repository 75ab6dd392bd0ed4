/*
 * Robolectric tests that drive MainActivity and DonateActivity through the app's visible
 * behaviour: the status bar follows and controls RMService, the drawer switches profiles, missing
 * permissions raise dialogs, and the ad, rate and share cards depend on days since install and on
 * owned donations. setUp resets static state that the activity reads and that would otherwise leak
 * between tests. The billing and ad stubs answer by posting to the main looper, so the helpers
 * idle that looper after each launch before any view is checked. Dialog buttons are found by
 * android.R.id.button1, which the dialog stub assigns to its positive button.
 */
package com.welnebex.readingmode2.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welnebex.readingmode2.ServiceIntents.nextStarted;
import static com.welnebex.readingmode2.ServiceIntents.nextStopped;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.billingutil.IabHelper;
import com.welnebex.readingmode2.donate.DonateActivity;
import com.welnebex.readingmode2.impl.RMService;
import com.welnebex.readingmode2.utils.IAPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private SharedPreferences defaults;

    @Before
    public void setUp() {
        // The flag is static and choosingAProfile sets it to true, so it is cleared here so that
        // each launch starts with the service treated as stopped.
        RMService.IS_SERVICE_STATUS_ACTIVE = false;
        // With no arguments, this empties the stub's owned set, so each test starts as a user who
        // owns no donation SKU until a test sets one.
        IabHelper.setOwnedSkusForTest();
        // Overlay permission is granted by default so a launch raises no dialog;
        // missingPermissionsAreAskedForOnEveryResume turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Runs every task queued on the main looper, such as the stubs' posted inventory answer and ad
     * load, so views reflect those answers before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, and the idle that follows
        // delivers any answers posted during those steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * The extra minute puts the stored date strictly past the day boundary: for example, 5 gives
     * now minus 432,060,000 ms. commit() writes synchronously, so the next launch reads both
     * values.
     */
    private void firstLaunchDaysAgo(int days) {
        defaults.edit().putBoolean("is_first_launch", false)
                .putLong("install_date", System.currentTimeMillis() - days * 86400000L - 60000).commit();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.appbarStatusText)).getText().toString();
    }

    private static SettingsFragment settings(MainActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Item 1 of the drawer menu holds the profile submenu; these tests expect item 1 of that
     * submenu to be checked when "Night" is active.
     */
    private static Menu profiles(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().getItem(1).getSubMenu();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sets the mode in the shadow AppOpsManager for this app's uid and package, which is where the
     * activity's permission checks read it.
     */
    private void setAppOp(String op, int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(op, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void mainScreenShowsTheActiveProfile() {
        defaults.edit().putString("active_profile_key", "Night").commit();
        MainActivity activity = launch().get();

        // The settings fragment is bound to the SharedPreferences file named after the active
        // profile, so its name shows which profile the screen edits.
        assertEquals("Night", settings(activity).getPreferenceManager().getSharedPreferencesName());
        assertTrue(settings(activity).findPreference(app.getString(R.string.pref_brightness_value)) != null);
        assertTrue(profiles(activity).getItem(1).isChecked());
        assertFalse(profiles(activity).getItem(0).isChecked());
        assertEquals(app.getString(R.string.status_inactive), status(activity));
    }

    @Test
    public void statusTapStartsAndStopsReadingModeAndFollowsTheService() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A service started with the RESUME action should report its state, and after the idle the
        // status text must read active.
        RMService service = Robolectric.buildService(RMService.class,
                new Intent(app, RMService.class).setAction(RMService.INTENT_ACTION_RESUME)).create().startCommand(0, 1).get();
        idle();
        assertEquals(app.getString(R.string.status_active), status(activity));

        // Robolectric only records stopService, so onDestroy is called by hand to make the service
        // report that it stopped.
        activity.findViewById(R.id.appbarStatusContainer).performClick();
        assertTrue(nextStopped(RMService.class) != null);
        service.onDestroy();
        idle();
        assertEquals(app.getString(R.string.status_inactive), status(activity));

        activity.findViewById(R.id.appbarStatusContainer).performClick();
        // The status reads active right after this tap, with no idle and no service actually
        // created.
        assertEquals(RMService.INTENT_ACTION_RESUME, nextStarted(RMService.class).getAction());
        assertEquals(app.getString(R.string.status_active), status(activity));

        // After destroy, a state broadcast leaves the text unchanged, which shows the destroyed
        // activity no longer updates from it.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(RMService.EVENT_SERVICE_STATE_CHANGED));
        assertEquals(app.getString(R.string.status_active), status(activity));
    }

    @Test
    public void choosingAProfileSwitchesSettingsAndRestartsTheService() {
        app.getSharedPreferences("Night", Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.pref_brightness_value), 80).commit();
        // The service is marked as running, so choosing a profile must stop it and start it again
        // with the new profile.
        RMService.IS_SERVICE_STATUS_ACTIVE = true;
        MainActivity activity = launch().get();

        profiles(activity).performIdentifierAction(profiles(activity).getItem(1).getItemId(), 0);
        idle();

        assertEquals("Night", settings(activity).getPreferenceManager().getSharedPreferencesName());
        assertEquals("Night", defaults.getString("active_profile_key", null));
        assertTrue(profiles(activity).getItem(1).isChecked());
        assertTrue(nextStopped(RMService.class) != null);
        Intent restart = nextStarted(RMService.class);
        assertEquals(RMService.INTENT_ACTION_RESUME, restart.getAction());
        // Feeding the restart intent to a fresh service applies the Night profile: 80 percent
        // becomes 80 * 255 / 100 = 204 on the 0–255 system brightness scale.
        Robolectric.buildService(RMService.class, restart).create().startCommand(0, 1);
        assertEquals(80 * 255 / 100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void autoSwitchWithoutUsageAccessAsksForItAndIsTurnedOffOnReturn() {
        // With usage stats ignored, the app has no usage access, so enabling auto pause must ask
        // for it.
        setAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = launch();
        SwitchPreferenceCompat autoPause = settings(controller.get()).findPreference(app.getString(R.string.pref_auto_pause));

        autoPause.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.usage_access_desc), message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Pause and resume stand for returning from the settings screen. Access is still ignored,
        // so the switch is turned off and false is stored in the "Default" profile file; the true
        // fallback proves the value was written.
        controller.pause().resume();
        assertFalse(autoPause.isChecked());
        assertFalse(app.getSharedPreferences("Default", Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_auto_pause), true));
    }

    @Test
    public void missingPermissionsAreAskedForOnEveryResume() {
        // With overlays denied, the first launch asks for that permission. The positive button
        // opens the overlay settings for this package through a package: URI.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.overlay_permission_desc), message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are now granted but write settings is not, so the next resume raises the
        // write-settings dialog, showing the checks run again on each resume.
        setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ERRORED);
        controller.pause().resume();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_desc), message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Once everything is granted, a resume must add no dialog, which is checked by comparing
        // counts.
        setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED);
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adShowsFromDayFiveAndItsCloseOffersDonating() {
        // Without the stored install values, the ad container stays hidden.
        assertEquals(View.GONE, launch().get().findViewById(R.id.adViewContainer).getVisibility());

        // At five days, the ad becomes visible after the launch idles and the stub has loaded it.
        firstLaunchDaysAgo(5);
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());

        // Closing the ad hides it and shows a dialog whose positive button starts DonateActivity.
        activity.findViewById(R.id.adViewCloseBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(DonateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Owning SKU_DONATE_LIST[2] makes the inventory query return it, so the next launch keeps
        // the ad hidden.
        IabHelper.setOwnedSkusForTest(IAPUtils.SKU_DONATE_LIST[2]);
        assertEquals(View.GONE, launch().get().findViewById(R.id.adViewContainer).getVisibility());
    }

    @Test
    public void rateThenShareCardFromDayFour() {
        // At four days, the card first offers rating. A tap stores has_user_rated and opens a
        // store ACTION_VIEW link ending with the package id.
        firstLaunchDaysAgo(4);
        MainActivity activity = launch().get();
        View card = activity.findViewById(R.id.splActionsContainer);
        assertEquals(app.getString(R.string.spl_action_rate_desc),
                ((TextView) activity.findViewById(R.id.splActionDesc)).getText().toString());
        card.performClick();
        assertTrue(defaults.getBoolean("has_user_rated", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.welnebex.readingmode2"));

        // After rating, each launch offers sharing, and a tap opens a chooser. Closing the card
        // twice keeps it hidden on the launch checked at the end.
        for (int closed = 0; closed < 2; closed++) {
            activity = launch().get();
            card = activity.findViewById(R.id.splActionsContainer);
            assertEquals(View.VISIBLE, card.getVisibility());
            assertEquals(app.getString(R.string.spl_action_share_desc),
                    ((TextView) activity.findViewById(R.id.splActionDesc)).getText().toString());
            card.performClick();
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            activity.findViewById(R.id.close_spl_action_btn).performClick();
            assertEquals(View.GONE, card.getVisibility());
        }
        assertEquals(View.GONE, launch().get().findViewById(R.id.splActionsContainer).getVisibility());
    }

    @Test
    public void donateScreenOffersTheSkusAndTellsThePurchaseFailed() {
        // Choosing the donate drawer item starts DonateActivity, and that same intent is used to
        // build the activity under test.
        MainActivity main = launch().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.donateItem, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
        idle();

        // There is one row per donation SKU, and the row item is the SKU string itself.
        ListView skus = donate.findViewById(R.id.donateListView);
        assertEquals(IAPUtils.SKU_DONATE_LIST.length, skus.getAdapter().getCount());
        assertEquals(IAPUtils.SKU_DONATE_LIST[1], skus.getAdapter().getItem(1));
        // Tapping row 1 starts the purchase flow. The billing stub always answers that the user
        // has not paid, so the idle delivers the failure toast.
        skus.performItemClick(null, 1, 1);
        idle();
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
    }
}

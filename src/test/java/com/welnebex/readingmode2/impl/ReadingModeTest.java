/*
 * Robolectric tests of reading mode. RMService adds the colour filter overlays and applies the
 * default profile to system settings and ring volume, then puts everything back when destroyed.
 * Its notification actions pause, resume and stop it, and profile edits take effect while it runs.
 * Further tests cover overlay layout after rotation, the home-screen shortcut, SwitchRMActivity's
 * toggle, SettingsUtil's cache, apply and restore, the status broadcast and an overlay the window
 * manager refuses. setUp writes known profile and system values that differ, so both applying and
 * restoring can be seen.
 */
package com.welnebex.readingmode2.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welnebex.readingmode2.ServiceIntents.nextStarted;
import static com.welnebex.readingmode2.ServiceIntents.nextStopped;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnebex.activeappdetector.AADService;
import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.shortcut.ShortcutActivity;
import com.welnebex.readingmode2.utils.SettingsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingModeTest {
    private Application app;
    private SharedPreferences profile;

    @Before
    public void setUp() {
        // The flag is static and survives between tests, so it is cleared before each one.
        RMService.IS_SERVICE_STATUS_ACTIVE = false;
        app = RuntimeEnvironment.getApplication();
        profile = app.getSharedPreferences(app.getString(R.string.default_profile), Context.MODE_PRIVATE);
        // The profile values are percentages for opacity and brightness and minutes for the
        // timeout, as the assertions convert them: brightness 60 becomes 60 * 255 / 100 = 153, and
        // timeout 5 becomes 300000 ms.
        profile.edit().putInt(app.getString(R.string.pref_bluelight_filter_opacity), 20)
                .putInt(app.getString(R.string.pref_redness_opacity), 30)
                .putInt(app.getString(R.string.pref_darker_screen_opacity), 40)
                .putInt(app.getString(R.string.pref_brightness_value), 60)
                .putInt(app.getString(R.string.pref_sleep_timeout_value), 5).commit();
        // The system side starts as automatic brightness at 100, a 30 s timeout, rotation on and
        // ring volume 5; each of these differs from what the profile applies.
        putSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 100);
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        putSystem(Settings.System.ACCELEROMETER_ROTATION, 1);
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private void putSystem(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
    }

    private int system(String name) {
        // -1 stands for a setting that was never written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void idle(long millis) {
        // This moves the main looper's clock forward, running anything posted within that time;
        // the tests wait 400 ms after changes that take effect through posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // These are the views added through the window manager, in the order they were added.
        return windowManager.getViews();
    }

    private ServiceController<RMService> startReadingMode() {
        ServiceController<RMService> controller = Robolectric.buildService(RMService.class,
                new Intent(app, RMService.class).setAction(RMService.INTENT_ACTION_RESUME)).create().startCommand(0, 1);
        idle(400);
        return controller;
    }

    @Test
    public void readingModeOnAddsFiltersAndAppliesProfileThenOffRestores() {
        ServiceController<RMService> controller = startReadingMode();

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Reading Mode Active", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);
        List<View> views = overlays();
        // The three overlays come in a fixed order: dull yellow, pink red, black. Each alpha is
        // its opacity / 100, e.g. 20 gives 0.2.
        assertEquals(3, views.size());
        int[] colors = {R.color.filter_dull_yellow, R.color.filter_pink_red, R.color.filter_black};
        float[] alphas = {0.2f, 0.3f, 0.4f};
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getColor(colors[i]), ((ColorDrawable) views.get(i).getBackground()).getColor());
            assertEquals(alphas[i], views.get(i).getAlpha(), 0.001f);
        }
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Integer division: 60 * 255 = 15300, and 15300 / 100 = 153.
        assertEquals(60 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(5 * 60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(RMService.IS_SERVICE_STATUS_ACTIVE);

        // Destroying the service must undo all of it: no overlays, every system value back to what
        // setUp wrote, ring volume 5 and the static flag cleared.
        controller.destroy();
        idle(400);

        assertTrue(overlays().isEmpty());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(RMService.IS_SERVICE_STATUS_ACTIVE);
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        ServiceController<RMService> controller = startReadingMode();
        RMService service = controller.get();

        // getSavedIntent takes out the intent wrapped in the action's PendingIntent, so the action
        // can be replayed as a start command.
        Intent pause = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        controller.withIntent(pause).startCommand(0, 2);
        idle(400);
        // Status 0 is paused: the overlays are gone and brightness is back at 100, so pausing
        // restores system settings as well.
        assertEquals(0, service.getServiceStatus());
        assertTrue(overlays().isEmpty());
        assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertEquals("Reading Mode Paused", paused.extras.getString(Notification.EXTRA_TITLE));

        // In the paused notification the first action resumes; in the active one the second action
        // stops the service.
        controller.withIntent(shadowOf(paused.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle(400);
        assertEquals(1, service.getServiceStatus());
        assertEquals(3, overlays().size());

        Notification active = shadowOf(service).getLastForegroundNotification();
        controller.withIntent(shadowOf(active.actions[1].actionIntent).getSavedIntent()).startCommand(0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void changedSettingsApplyAtOnceWhileOn() {
        startReadingMode();
        List<View> views = overlays();

        profile.edit().putInt(app.getString(R.string.pref_darker_screen_opacity), 70).commit();
        idle(400);
        // views.get(2) is the darker overlay; 70 gives 0.7 on the same view object, so it is
        // updated in place rather than replaced.
        assertEquals(0.7f, views.get(2).getAlpha(), 0.001f);
        profile.edit().putBoolean(app.getString(R.string.pref_bluelight_filter), false).commit();
        idle(400);
        // Switching off the blue-light filter leaves a single overlay of the three.
        assertEquals(1, overlays().size());
        profile.edit().putInt(app.getString(R.string.pref_brightness_value), 20).commit();
        // There is no idle before these checks, so the system values are written during the commit
        // itself: 20 % gives 20 * 255 / 100 = 51, 2 minutes gives 120000 ms, and switching a lock
        // or mute off gives back the cached system value.
        assertEquals(20 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));
        profile.edit().putInt(app.getString(R.string.pref_sleep_timeout_value), 2).commit();
        assertEquals(2 * 60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        profile.edit().putBoolean(app.getString(R.string.pref_orientation_lock), false).commit();
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        profile.edit().putBoolean(app.getString(R.string.pref_mute_sound), false).commit();
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));

        assertTrue(nextStopped(AADService.class) != null); // on with auto pause off: no detection
        profile.edit().putBoolean(app.getString(R.string.pref_auto_pause), true).commit();
        // Turning auto pause on starts detection keyed to auto_pause_apps; the extra is read here
        // by its literal name.
        assertEquals("auto_pause_apps", nextStarted(AADService.class).getStringExtra("extra key"));
        profile.edit().putBoolean(app.getString(R.string.pref_auto_pause), false).commit();
        assertTrue(nextStopped(AADService.class) != null);
    }

    @Test
    public void densityMovedWithItsFilterOffShowsWhenTheFilterIsOn() {
        profile.edit().putBoolean(app.getString(R.string.pref_bluelight_filter), false)
                .putBoolean(app.getString(R.string.pref_darker_screen), false).commit();
        ServiceController<RMService> controller = startReadingMode();
        assertTrue(overlays().isEmpty());

        profile.edit().putInt(app.getString(R.string.pref_bluelight_filter_opacity), 50).commit();
        profile.edit().putInt(app.getString(R.string.pref_darker_screen_opacity), 60).commit();
        idle(400);
        assertTrue(overlays().isEmpty());
        profile.edit().putBoolean(app.getString(R.string.pref_bluelight_filter), true).commit();
        idle(400);
        assertEquals(2, overlays().size());
        assertEquals(0.5f, overlays().get(0).getAlpha(), 0.001f);
        profile.edit().putBoolean(app.getString(R.string.pref_darker_screen), true).commit();
        idle(400);
        // With all three filters on again, the same rotation check as the next test must pass.
        assertOverlaysLaidOutAfterTurningToLandscape(controller);
    }

    @Test
    public void rotationLaysOverlaysOutForTheNewScreen() {
        assertOverlaysLaidOutAfterTurningToLandscape(startReadingMode());
    }

    private void assertOverlaysLaidOutAfterTurningToLandscape(ServiceController<RMService> controller) {
        // "+land" switches the Robolectric configuration to landscape, and the test calls
        // onConfigurationChanged on the service itself.
        RuntimeEnvironment.setQualifiers("+land");
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());

        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertTrue(metrics.widthPixels > metrics.heightPixels);
        assertEquals(3, overlays().size());
        for (View view : overlays()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Each overlay's width minus height must match the screen's, e.g. an 800 x 480
            // landscape screen needs a difference of 320; overlays still sized for portrait would
            // give a negative difference.
            assertEquals(metrics.widthPixels - metrics.heightPixels, params.width - params.height);
        }
    }

    @Test
    public void shortcutPointsAtSwitchActivity() {
        Activity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();

        // ShortcutActivity must finish with RESULT_OK and a result naming SwitchRMActivity as the
        // target, together with a fixed name and the launcher icon.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SwitchRMActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Enable/Disable Reading Mode", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchActivityTogglesReadingMode() {
        Activity activity = Robolectric.buildActivity(SwitchRMActivity.class).setup().get();
        // While reading mode is inactive, the switch starts RMService with the resume action and
        // finishes.
        assertEquals(RMService.INTENT_ACTION_RESUME, nextStarted(RMService.class).getAction());
        assertTrue(activity.isFinishing());

        RMService.IS_SERVICE_STATUS_ACTIVE = true;
        Robolectric.buildActivity(SwitchRMActivity.class).setup();
        assertTrue(nextStopped(RMService.class) != null);
        // With the flag set, the second launch stops RMService; null shows it queued no new start,
        // since the first launch's start was already taken above.
        assertNull(nextStarted(RMService.class));
    }

    @Test
    public void brightnessModeChangeFallsThroughToTheValue() {
        SettingsUtil settingsUtil = new SettingsUtil(app);
        settingsUtil.cacheSettings();
        settingsUtil.updateSettings(SettingsUtil.PREF_SCREEN_BRIGHTNESS_MODE);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(60 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));

        profile.edit().putBoolean(app.getString(R.string.pref_brightness_lock), false).commit();
        settingsUtil.updateSettings(SettingsUtil.PREF_SCREEN_BRIGHTNESS_MODE);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void restoreLeavesAloneWhatTheProfileDoesNotLock() {
        SettingsUtil settingsUtil = new SettingsUtil(app);
        settingsUtil.cacheSettings();
        profile.edit().putBoolean(app.getString(R.string.pref_brightness_lock), false)
                .putBoolean(app.getString(R.string.pref_orientation_lock), false).commit();
        settingsUtil.applySettings();
        assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));

        putSystem(Settings.System.SCREEN_BRIGHTNESS, 7);
        putSystem(Settings.System.ACCELEROMETER_ROTATION, 0);
        settingsUtil.restoreSettings();
        assertEquals(7, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(30000, system(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void statusBroadcastsOnlyOnChange() {
        RMService service = Robolectric.buildService(RMService.class).create().get();
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(RMService.EVENT_SERVICE_STATE_CHANGED));

        // Three calls give one broadcast: the repeated 1 is not a change, so setting 0 on a new
        // service must not count as one either; idle(0) delivers the pending local broadcast.
        service.setServiceStatus(0);
        service.setServiceStatus(1);
        service.setServiceStatus(1);
        idle(0);
        assertEquals(1, broadcasts[0]);
        assertTrue(RMService.IS_SERVICE_STATUS_ACTIVE);
    }

    @Test
    public void filterTheWindowManagerRefusesIsNotKept() {
        // The view is added to the window manager beforehand, so the service's own add of it is
        // refused. The service must then hide it (GONE), and a later updateFilterView leaves its
        // alpha at the default 1.
        RMService service = Robolectric.buildService(RMService.class).create().get();
        View view = new View(service);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);

        service.addFilterView(view, 0.5f, params);
        assertEquals(View.GONE, view.getVisibility());
        service.updateFilterView(view, 0.9f);
        idle(400);
        assertEquals(1f, view.getAlpha(), 0.001f);
    }
}

/*
 * Carries out reading mode for RMService by turning start-command actions into overlay, setting
 * and detection changes. On resume it reads the active profile's preferences, adds the yellow and
 * red overlays and/or the dark overlay through RMService, caches and applies settings with
 * SettingsUtil, and starts app detection. On pause it reconfigures detection for auto-resume and
 * tears the rest down through stop; on the stop action it ends detection and the service. While
 * active, a listener on the profile's preferences applies each edit live until stop unregisters
 * it. The overlay layout parameters are built once and shared by all three views until stop or a
 * configuration change clears them.
 */
package com.welnebex.readingmode2.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.welnebex.activeappdetector.AADInterface;
import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.utils.CustomTypes;
import com.welnebex.readingmode2.utils.SettingsUtil;
import com.welnebex.readingmode2.utils.StaticStrings;

public class ServiceController {
    /**
     * The owning service, used as the Context for preferences, resources and views, and for every
     * overlay and status operation.
     */
    private final RMService mRMService;
    /**
     * The three overlay views are created lazily by the requestAdd methods and set back to null by
     * stop, so each activation builds fresh views.
     */
    private View mFilterViewYellow;
    private View mFilterViewRed;
    private View mFilterViewDark;
    /**
     * Each density is the stored integer divided by 100, so the default 15 becomes 0.15 alpha.
     * They are read when the filter is added or when its density key changes.
     */
    private float mYellowFilterDensity;
    private float mRednessDensity;
    private float mDarkScreenDensity;
    /**
     * Whether each overlay is wanted, from the profile preferences; configurationChanged updates
     * only the overlays whose flag is set.
     */
    private boolean mIsDarkerScreenEnabled;
    private boolean mIsBlueLightFilterEnabled;
    /**
     * The profile preferences the listener was registered on, kept so removePrefListener
     * unregisters from that same object.
     */
    private SharedPreferences mSettingsPrefs;
    /**
     * Cached by getBaseFilterLayoutParams. Cleared by stop and configurationChanged so the next
     * call recomputes it from the current display size.
     */
    WindowManager.LayoutParams mScreenOverlayParams;
    /**
     * Created on first use by startApplicationDetection and dropped by stopApplicationDetection.
     */
    AADInterface mAADInterface;
    public ServiceController(@NonNull final RMService rmService) {
        mRMService = rmService;
    }
    /**
     * Single entry point from RMService.onStartCommand; the action may be null.
     */
    public void init(String action) {
        handleAction(action);
    }
    /**
     * A null action, from a sticky restart, counts as resume. A resume while already active, a
     * pause while already paused and any unknown action do nothing.
     */
    private void handleAction(final String action) {
        if (action == null || action.equals(RMService.INTENT_ACTION_RESUME)) {
            // When service starts from START_STICKY or when the resume action is recieved from the
            // notification.
            if (mRMService.getServiceStatus() == CustomTypes.SERVICE_STATUS_ACTIVE)
                return;
            // The status is set before showNotification so the notification shows the pause
            // button, and before startApplicationDetection so it picks the auto-pause branch.
            mRMService.setServiceStatus(CustomTypes.SERVICE_STATUS_ACTIVE);
            mRMService.showNotification();

            // Must run before the two checks below, since it loads the enabled flags and densities
            // they use.
            readPrefsAndAddListeners();

            if (mIsBlueLightFilterEnabled)
                requestAddBlueLightFilterViewSet();
            if (mIsDarkerScreenEnabled)
                requestAddDarkFilterView();

            // cacheSettings runs before applySettings; stop later calls restoreSettings on a new
            // SettingsUtil.
            SettingsUtil settingsUtil = new SettingsUtil(mRMService);
            settingsUtil.cacheSettings();
            settingsUtil.applySettings();

            startApplicationDetection();
        } else if (action.equals(RMService.INTENT_ACTION_PAUSE) && mRMService.getServiceStatus() != CustomTypes.SERVICE_STATUS_PAUSED) {
            // When pause action is received from the notification.
            mRMService.setServiceStatus(CustomTypes.SERVICE_STATUS_PAUSED);
            mRMService.showNotification();
            //When sevice is to be paused, only start the service which triggers the resume.
            startApplicationDetection();
            // stop removes the overlays and restores settings but leaves detection alone, so the
            // auto-resume detection set up above keeps running. Its own paused status write is a
            // no-op here.
            this.stop();
        } else if (action.equals(RMService.INTENT_ACTION_STOP)) {
            //When the stop is requested, stop this service at once.
            stopApplicationDetection();
            // stopSelf leads to onDestroy, which calls stop to remove the overlays and restore the
            // settings.
            mRMService.stopSelf();
        }
    }
    /**
     * Reads the active profile name from the default preferences, falling back to the
     * default_profile string, and opens that profile's preferences file. When active with
     * auto-pause on, it watches with the auto-pause key and sends PAUSE through startRMService
     * when the watched app starts. When paused with auto-resume on, it watches with the
     * auto-resume key and sends RESUME. Any other combination stops detection. An existing
     * AADInterface is reused, so startDetection may be called on it again.
     */
    private void startApplicationDetection() {
        if (mAADInterface == null)
            mAADInterface = new AADInterface(mRMService);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mRMService);
        String atvProfileName = sharedPrefs.getString(StaticStrings.PREF_STRING_ACTIVE_PROFILE_KEY,
                mRMService.getString(R.string.default_profile));
        SharedPreferences atvProfilePrefs = mRMService.getSharedPreferences(atvProfileName,
                Context.MODE_PRIVATE);
        if (mRMService.getServiceStatus() == CustomTypes.SERVICE_STATUS_ACTIVE &&
                atvProfilePrefs.getBoolean(mRMService.getString(R.string.pref_auto_pause), false)) {
            //If reading mode is enabled and the feature is switched on, then start detection.
            mAADInterface.startDetection(StaticStrings.PREF_AUTO_PAUSE_KEY, new AADInterface.ActivityDetectedListener() {
                @Override
                public void selectedApplicationStarted() {
                    //Pause reading mode:
                    RMService.startRMService(mRMService, CustomTypes.SERVICE_STATUS_PAUSED);
                }

                @Override
                public void selectedApplicationClosed() {

                }
            });
        } else if (mRMService.getServiceStatus() == CustomTypes.SERVICE_STATUS_PAUSED &&
                atvProfilePrefs.getBoolean(mRMService.getString(R.string.pref_auto_resume), false)) {
            //If reading mode is paused and the feature is switched on, then start detection.
            mAADInterface.startDetection(StaticStrings.PREF_AUTO_RESUME_KEY, new AADInterface.ActivityDetectedListener() {
                @Override
                public void selectedApplicationStarted() {
                    //Resume reading mode:
                    RMService.startRMService(mRMService, CustomTypes.SERVICE_STATUS_ACTIVE);
                }

                @Override
                public void selectedApplicationClosed() {

                }
            });
        } else {
            // If none of services are to be detected, i.e. they are off, stop app detection.
            stopApplicationDetection();
        }
    }
    /**
     * Setting the field to null makes the next startApplicationDetection create a new
     * AADInterface.
     */
    private void stopApplicationDetection() {
        if (mAADInterface != null) {
            mAADInterface.stopDetection();
            mAADInterface = null;
        }
    }

    /**
     * The views are nulled here, but removeAllFilters works from RMService's own list, so the
     * overlays still fade out and are removed. Detection is not stopped here, which lets a pause
     * keep auto-resume running; the STOP action stops detection itself before stopSelf.
     */
    public void stop() {
        mFilterViewYellow = null;
        mFilterViewRed = null;
        mFilterViewDark = null;
        mScreenOverlayParams = null;
        mRMService.removeAllFilters();
        new SettingsUtil(mRMService).restoreSettings();
        mRMService.setServiceStatus(CustomTypes.SERVICE_STATUS_PAUSED);
        // Unregisters from the profile it was registered on, even if the active profile changed
        // since.
        removePrefListener();
    }
    /**
     * Clearing the cache makes getBaseFilterLayoutParams build new params from the new display
     * metrics, and every view receives that one rebuilt object. updateFilterView skips views that
     * were never added, including null ones.
     */
    public void configurationChanged() {
        mScreenOverlayParams = null;
        if (mIsBlueLightFilterEnabled) {
            mRMService.updateFilterView(mFilterViewYellow, getBaseFilterLayoutParams());
            mRMService.updateFilterView(mFilterViewRed, getBaseFilterLayoutParams());
        }
        if (mIsDarkerScreenEnabled)
            mRMService.updateFilterView(mFilterViewDark, getBaseFilterLayoutParams());
    }
    /**
     * When a key is missing, both overlays default to on and each density to 15, that is 0.15
     * alpha. This uses the framework PreferenceManager while startApplicationDetection uses the
     * androidx one; both read the app's default preferences. The listener stays registered until
     * stop calls removePrefListener.
     */
    public void readPrefsAndAddListeners() {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mRMService);
        String profileName = prefs.getString(StaticStrings.PREF_STRING_ACTIVE_PROFILE_KEY, mRMService.getString(R.string.default_profile));
        SharedPreferences settingsPrefs = mRMService.getSharedPreferences(profileName,
                Context.MODE_PRIVATE);

        //Now read rest of the values:
        mIsBlueLightFilterEnabled = settingsPrefs.getBoolean(
                mRMService.getString(R.string.pref_bluelight_filter),
                true);
        mIsDarkerScreenEnabled = settingsPrefs.getBoolean(mRMService.getString(R.string.pref_darker_screen),
                true);
        mYellowFilterDensity = (float)(settingsPrefs.getInt(mRMService.getString(R.string.pref_bluelight_filter_opacity),
                15)) / 100;
        mRednessDensity = (float)(settingsPrefs.getInt(mRMService.getString(R.string.pref_redness_opacity),
                15)) / 100;
        mDarkScreenDensity = (float)(settingsPrefs.getInt(mRMService.getString(R.string.pref_darker_screen_opacity),
                15)) / 100;

        mSettingsPrefs = settingsPrefs;
        settingsPrefs.registerOnSharedPreferenceChangeListener(mPrefsChangedListener);
    }
    private void removePrefListener() {
        if (mSettingsPrefs != null)
            mSettingsPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsChangedListener);
    }
    /**
     * Reacts to edits of the active profile's preferences while registered. The brightness, sleep
     * timeout, rotation and mute keys each go to SettingsUtil.updateSettings with the matching
     * constant. Filter toggles add or remove overlays, and density keys animate the added view to
     * the new alpha. The auto-pause and auto-resume keys re-run startApplicationDetection, which
     * starts the detection that now applies or stops it. Any other key stops detection.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            //Preferences here:
            String brightnessLock = mRMService.getString(R.string.pref_brightness_lock);
            String brightnessLevelValue = mRMService.getString(R.string.pref_brightness_value);
            String sleepTimeoutValue = mRMService.getString(R.string.pref_sleep_timeout_value);
            String autoRotationLock = mRMService.getString(R.string.pref_orientation_lock);
            String muteSound = mRMService.getString(R.string.pref_mute_sound);
            String useBlueLight = mRMService.getString(R.string.pref_bluelight_filter);
            String blueLightDensity = mRMService.getString(R.string.pref_bluelight_filter_opacity);
            String rednessValue = mRMService.getString(R.string.pref_redness_opacity);
            String useDarkerScreen = mRMService.getString(R.string.pref_darker_screen);
            String darkerScreenDensity = mRMService.getString(R.string.pref_darker_screen_opacity);
            String autoResume = mRMService.getString(R.string.pref_auto_resume);
            String autoPause = mRMService.getString(R.string.pref_auto_pause);

            if (brightnessLock.equals(key)) {
                // User changed the auto brightness settings. Act at once:
                new SettingsUtil(mRMService).updateSettings(SettingsUtil.PREF_SCREEN_BRIGHTNESS_MODE);
            } else if (brightnessLevelValue.equals(key)) {
                // User changed brightness level! Act at once:
                new SettingsUtil(mRMService).updateSettings(SettingsUtil.PREF_SCREEN_BRIGHTNESS_VALUE);
            } else if (sleepTimeoutValue.equals(key)) {
                // User changed the sleep timeout value:
                new SettingsUtil(mRMService).updateSettings(SettingsUtil.PREF_SLEEP_TIMEOUT_VALUE);
            } else if (autoRotationLock.equals(key)) {
                // User changed the auto rotation lock. Act at once:
                new SettingsUtil(mRMService).updateSettings(SettingsUtil.PREF_ACCELEROMETER_ROTATION);
            } else if (muteSound.equals(key)) {
                // User changed mute sound preference:
                new SettingsUtil(mRMService).updateSettings(SettingsUtil.PREF_RINGER_VOLUME);
            } else if (useBlueLight.equals(key)) {
                // User changed blue light filter settings:
                mIsBlueLightFilterEnabled = sharedPreferences.getBoolean(useBlueLight, true);
                // Both densities are re-read before adding, so the fade targets the current
                // values. addFilterView skips views still listed, for example during the 375 ms
                // removal fade.
                if (mIsBlueLightFilterEnabled) {
                    mYellowFilterDensity = (float)(sharedPreferences.getInt(blueLightDensity, 15)) / 100;
                    mRednessDensity = (float)(sharedPreferences.getInt(rednessValue, 15)) / 100;
                    requestAddBlueLightFilterViewSet();
                } else {
                    // removeFilter skips views that were never added, including null ones when the
                    // filter was off from the start.
                    mRMService.removeFilter(mFilterViewYellow);
                    mRMService.removeFilter(mFilterViewRed);
                }
            } else if (blueLightDensity.equals(key)) {
                // User changed density of the yellow filter:
                mYellowFilterDensity = (float)(sharedPreferences.getInt(blueLightDensity, 15)) / 100;
                // If the filter is off, updateFilterView skips the view, and the new density only
                // takes effect at the next add.
                mRMService.updateFilterView(mFilterViewYellow, mYellowFilterDensity);
            } else if (rednessValue.equals(key)) {
                // User changed density of the red filter:
                mRednessDensity = (float)(sharedPreferences.getInt(rednessValue, 15)) / 100;
                mRMService.updateFilterView(mFilterViewRed, mRednessDensity);
            } else if (useDarkerScreen.equals(key)) {
                // User changed the darker screen setting
                mIsDarkerScreenEnabled = sharedPreferences.getBoolean(useDarkerScreen, true);
                if (mIsDarkerScreenEnabled) {
                    // Add the filter if feature is set to 'on'
                    mDarkScreenDensity = (float)(sharedPreferences.getInt(darkerScreenDensity, 15)) / 100;
                    // The density is re-read first so the dark overlay fades to the current value.
                    requestAddDarkFilterView();
                } else {
                    mRMService.removeFilter(mFilterViewDark);
                }
            } else if (darkerScreenDensity.equals(key)) {
                // User changed the density of the black filter:
                mDarkScreenDensity = (float)(sharedPreferences.getInt(darkerScreenDensity, 15)) / 100;
                // A stored value of 40 gives 0.4, and the dark overlay fades from its current
                // alpha to 0.4.
                mRMService.updateFilterView(mFilterViewDark, mDarkScreenDensity);
            } else if (autoPause.equals(key) || autoResume.equals(key)) {
                //Something to do with auto pause or auto resume has changed; this starts the
                // detection that now applies, or stops it when none does.
                startApplicationDetection();
            } else {
                //If none of the above changed...
                stopApplicationDetection();
            }
        }
    };

    /**
     * Creates any missing views, then hands both to addFilterView with the shared layout params.
     * addFilterView ignores a view that is already added, so calling this while the overlays are
     * up changes nothing.
     */
    private void requestAddBlueLightFilterViewSet() {
        if (mFilterViewYellow == null)
            mFilterViewYellow = createTransparentFilterView(R.color.filter_dull_yellow);
        if (mFilterViewRed == null)
            mFilterViewRed = createTransparentFilterView(R.color.filter_pink_red);
        mRMService.addFilterView(mFilterViewYellow, mYellowFilterDensity, getBaseFilterLayoutParams());
        mRMService.addFilterView(mFilterViewRed, mRednessDensity, getBaseFilterLayoutParams());
    }

    /**
     * Same pattern as the blue light set, for the single dark view.
     */
    private void requestAddDarkFilterView() {
        if (mFilterViewDark == null)
            mFilterViewDark = createTransparentFilterView(R.color.filter_black);
        mRMService.addFilterView(mFilterViewDark, mDarkScreenDensity, getBaseFilterLayoutParams());
    }

    /**
     * Starts at alpha 0 so the fade in addFilterView begins from invisible. Context.getColor
     * exists from API 23 (M); older versions use Resources.getColor.
     */
    private View createTransparentFilterView(final int colorResource) {
        View view = new View(mRMService);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setBackgroundColor(mRMService.getColor(colorResource));
        } else {
            view.setBackgroundColor(mRMService.getResources().getColor(colorResource));
        }
        view.setAlpha(0);
        return view;
    }

    /**
     * Returns the cached object when present, so all three overlays share one instance until stop
     * or configurationChanged clears it. The window type is TYPE_APPLICATION_OVERLAY from Android
     * O and TYPE_SYSTEM_ALERT before that. The flags keep the overlay from taking focus or
     * touches, so input reaches the apps below, and let it extend beyond the screen and decor.
     */
    public WindowManager.LayoutParams getBaseFilterLayoutParams() {
        if (mScreenOverlayParams != null) return mScreenOverlayParams;
        int TYPE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        mScreenOverlayParams = new WindowManager.LayoutParams(
                TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSLUCENT);

        // The window starts 50 px above and left of the screen. It is the display size plus the
        // navigation bar height plus 100 in each dimension. Example: a 1080 x 1920 portrait
        // display with a 126 px navigation bar gives 1306 x 2146, spanning x from -50 to 1256 and
        // y from -50 to 2096.
        mScreenOverlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        mScreenOverlayParams.x = -50;
        mScreenOverlayParams.y = -50;
        mScreenOverlayParams.height = mRMService.getResources().getDisplayMetrics().heightPixels +
                getNavigationBarHeight() + 100;
        mScreenOverlayParams.width = mRMService.getResources().getDisplayMetrics().widthPixels +
                getNavigationBarHeight() + 100;
        return mScreenOverlayParams;
    }
    /**
     * Looks up the framework dimension by name: navigation_bar_height in portrait and
     * navigation_bar_height_landscape in any other orientation. getIdentifier returns 0 when the
     * name is missing, and the height then counts as 0.
     */
    private int getNavigationBarHeight() {
        int resourceId = 0;
        Resources resources = mRMService.getResources();
        int orientation = resources.getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                break;
            default:
                resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                break;
        }

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}

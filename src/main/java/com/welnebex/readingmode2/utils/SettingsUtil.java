/*
 * Switches the device into a profile's reading settings and back. cacheSettings saves the current
 * brightness mode and level, auto-rotate, orientation, screen timeout and ring volume to a cache
 * file. applySettings writes the active profile's values to system settings, and restoreSettings
 * writes the cached values back. updateSettings re-applies or restores one group when its key
 * changes. cacheSettings must run before applySettings, or restoreSettings falls back to fixed
 * defaults; writing system settings needs the permission to modify them.
 */
package com.welnebex.readingmode2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import androidx.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.welnebex.readingmode2.R;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
import static android.provider.Settings.System.SCREEN_OFF_TIMEOUT;
import static android.provider.Settings.System.USER_ROTATION;
import static android.view.Surface.ROTATION_0;

public class SettingsUtil {
    private static final String LOG_TAG = "SettingsUtil";

    /**
     * Keys in the cache file; updateSettings also switches on these values.
     */
    public static final String PREF_SCREEN_BRIGHTNESS_MODE = "PREF_SCREEN_BRIGHTNESS_MODE";
    public static final String PREF_SCREEN_BRIGHTNESS_VALUE = "PREF_SCREEN_BRIGHTNESS";
    public static final String PREF_ACCELEROMETER_ROTATION = "PREF_ACCELEROMETER_ROTATION";
    public static final String PREF_USER_ROTATION = "PREF_USER_ROTATION";
    public static final String PREF_SLEEP_TIMEOUT_VALUE = "PREF_SCREEN_OFF_TIMEOUT";
    public static final String PREF_RINGER_VOLUME = "PREF_RINGER_MODE";

    private final Context mContext;
    /**
     * Per-profile file that holds the lock flags and the target values.
     */
    private final SharedPreferences mProfilePreferences;
    /**
     * Snapshot written by cacheSettings; every reset method reads it.
     */
    private final SharedPreferences mCachedPreferences;

    public SettingsUtil(Context context) {
        mContext = context;

        mCachedPreferences = mContext.getSharedPreferences(StaticStrings.PREF_CACHED_SETTINGS_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The profile is chosen once, here, so switching profiles later needs a new instance.
        String prefProfileFile = mainPreferences.getString(StaticStrings.PREF_STRING_ACTIVE_PROFILE_KEY, mContext.getString(R.string.default_profile));
        mProfilePreferences = mContext.getSharedPreferences(prefProfileFile, Context.MODE_PRIVATE);
    }

    public void cacheSettings() {
        SharedPreferences.Editor editor = mCachedPreferences.edit();

        try {
            // A missing setting throws and skips every later put in this block, but the values
            // already put are still saved by apply below.
            editor.putInt(PREF_SCREEN_BRIGHTNESS_MODE, Settings.System.getInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS_MODE) );
            editor.putInt(PREF_SCREEN_BRIGHTNESS_VALUE, Settings.System.getInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS) );
            editor.putInt(PREF_ACCELEROMETER_ROTATION, Settings.System.getInt( mContext.getContentResolver(), ACCELEROMETER_ROTATION) );
            // Records orientation from the screen's shape instead of reading USER_ROTATION: taller
            // than wide gives ROTATION_0, otherwise ROTATION_90, so a square screen counts as 90.
            editor.putInt(PREF_USER_ROTATION, mContext.getResources().getDisplayMetrics().heightPixels > mContext.getResources().getDisplayMetrics().widthPixels ? Surface.ROTATION_0 : Surface.ROTATION_90);
            editor.putInt(PREF_SLEEP_TIMEOUT_VALUE, Settings.System.getInt( mContext.getContentResolver(), SCREEN_OFF_TIMEOUT) );

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            editor.putInt(PREF_RINGER_VOLUME, am.getStreamVolume(AudioManager.STREAM_RING));

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    public void applySettings() {
        // Each lock flag defaults to true, so a profile that never set a flag still has that
        // feature applied. The screen timeout has no flag and is always set.
        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_brightness_lock), true)) {
            setBrightnessLock();
            setBrightnessValue();
        }

        setScreenTimeOut();

        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_orientation_lock), true)) {
            setAutoRotateLock();
        }

        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_mute_sound), true)) {
            setRingerMute();
        }

    }

    public void updateSettings(String key) {
        // Keys outside these five cases do nothing. Every case except the timeout applies the
        // profile value when its lock flag is on and otherwise restores the cached one.
        switch (key) {
            case PREF_SCREEN_BRIGHTNESS_MODE:
                if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_brightness_lock), true)) {
                    setBrightnessLock();
                } else {
                    resetBrightnessLock();
                }
                // falls through: the brightness value is updated along with the mode
            case PREF_SCREEN_BRIGHTNESS_VALUE:
                if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_brightness_lock), true)) {
                    setBrightnessValue();
                } else {
                    resetBrightnessValue();
                }
                break;
            case PREF_SLEEP_TIMEOUT_VALUE:
                setScreenTimeOut();
                break;
            case PREF_ACCELEROMETER_ROTATION:
                if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_orientation_lock), true)) {
                    setAutoRotateLock();
                } else {
                    resetAutoRotateLock();
                }
                break;
            case PREF_RINGER_VOLUME:
                if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_mute_sound), true)) {
                    setRingerMute();
                } else {
                    resetRingerMute();
                }
                break;

        }
    }

    public void restoreSettings() {

        // Flags are read again here, so a flag turned off between apply and restore leaves that
        // setting as the profile set it.
        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_brightness_lock), true)) {
            resetBrightnessLock();
            resetBrightnessValue();
        }

        // The timeout is restored without checking a flag, matching applySettings.
        resetScreenTimeOut();

        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_orientation_lock), true)) {
            resetAutoRotateLock();
        }

        if (mProfilePreferences.getBoolean(mContext.getString(R.string.pref_mute_sound), true)) {
            resetRingerMute();
        }

    }


    private void setBrightnessLock() {
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL );
    }

    private void setBrightnessValue() {
        int prefBrightnessValue = mProfilePreferences.getInt(mContext.getString(R.string.pref_brightness_value), 40);
        // Scales the profile value by 255/100 with integer math: the default 40 gives 40 * 255 /
        // 100 = 102.
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS, prefBrightnessValue * 255 / 100 );
    }

    private void setScreenTimeOut() {
        int prefTimeoutValue = mProfilePreferences.getInt(mContext.getString(R.string.pref_sleep_timeout_value), 10);
        // The profile value is multiplied into milliseconds, so the default 10 becomes 600000.
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_OFF_TIMEOUT, prefTimeoutValue * 60000);
    }

    private void setAutoRotateLock() {
        // Turns auto-rotate off first, then pins the orientation recorded by cacheSettings.
        Settings.System.putInt( mContext.getContentResolver(), ACCELEROMETER_ROTATION, 0 );
        Settings.System.putInt( mContext.getContentResolver(), USER_ROTATION, mCachedPreferences.getInt(PREF_USER_ROTATION, ROTATION_0));
    }

    private void setRingerMute() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                // Flags 0 shows no volume UI. A SecurityException from the platform is logged and
                // shown as a toast instead of crashing.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Cannot mute audio volume! \nError: " + e);
                Toast.makeText(mContext, mContext.getString(R.string.cannot_mute_ringer), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void resetBrightnessLock() {
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS_MODE, mCachedPreferences.getInt(PREF_SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC ) );
    }

    private void resetBrightnessValue() {
        // The fallback 40 is written unscaled, unlike the profile value in setBrightnessValue.
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_BRIGHTNESS, mCachedPreferences.getInt(PREF_SCREEN_BRIGHTNESS_VALUE, 40));
    }

    private void resetScreenTimeOut() {
        // Falls back to 60000 ms, one minute, when nothing was cached.
        Settings.System.putInt( mContext.getContentResolver(), SCREEN_OFF_TIMEOUT, mCachedPreferences.getInt(PREF_SLEEP_TIMEOUT_VALUE, 60000));
    }

    private void resetAutoRotateLock() {
        Settings.System.putInt( mContext.getContentResolver(), ACCELEROMETER_ROTATION, mCachedPreferences.getInt(PREF_ACCELEROMETER_ROTATION, 1));
        Settings.System.putInt( mContext.getContentResolver(), USER_ROTATION, mCachedPreferences.getInt(PREF_USER_ROTATION, ROTATION_0));
    }

    private void resetRingerMute() {
        // Used only when no ring volume was cached.
        int defaultRingerVolumeLevel = 80;

        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, mCachedPreferences.getInt(PREF_RINGER_VOLUME, defaultRingerVolumeLevel), 0);
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Cannot restore audio volume! \nError: " + e);
        }
    }
}

/*
 * Shows the app's preference screen, backed by a per-profile SharedPreferences file named by the
 * key passed to newInstance. While resumed, it turns off the auto-pause and auto-resume switches
 * if usage access is missing, and prompts for access when either is switched on without it. Two
 * entries open an app selector, one for the resume list and one for the pause list.
 */
package com.welnebex.readingmode2.mainscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.welnebex.activeappdetector.AADInterface;
import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.utils.PermissionUtil;
import com.welnebex.readingmode2.utils.StaticStrings;

/**
 * Fragment that holds all the sharedPreferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the profile key; onCreatePreferences requires
     * it.
     */
    public static final String PREFERENCE_FILE_KEY = "pref_file_key";

    private SharedPreferences mSharedPreferences;

    public static SettingsFragment newInstance(String preferenceFileKey) {
        Bundle args = new Bundle();
        args.putString(PREFERENCE_FILE_KEY, preferenceFileKey);
        SettingsFragment settingsFragmentInstance = new SettingsFragment();
        settingsFragmentInstance.setArguments(args);
        return settingsFragmentInstance;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without the key there is no file to bind to, so a fragment created other than through
        // newInstance fails immediately.
        if (getArguments() == null || !getArguments().containsKey(PREFERENCE_FILE_KEY)) {
            throw new RuntimeException(LOG_TAG + ": No " + PREFERENCE_FILE_KEY + " Found!");
        }
        // Pointing the manager at the profile's file before inflating makes every preference in
        // app_preferences read and write that file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(getArguments().getString(PREFERENCE_FILE_KEY));
        // The same file is opened directly to read switch values and to register the change
        // listener.
        mSharedPreferences = getContext().getSharedPreferences(getArguments().getString(PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.app_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches turned off here are written back to the file. The change listener is only
        // registered afterwards, in setListeners, so these writes do not trigger the access
        // dialog.
        if (!PermissionUtil.hasUsageAccess(getActivity())) {
            if (mSharedPreferences.getBoolean(getString(R.string.pref_auto_pause), false))
                ((SwitchPreferenceCompat) findPreference(this.getString(R.string.pref_auto_pause))).setChecked(false);
            if (mSharedPreferences.getBoolean(getString(R.string.pref_auto_resume), false))
                ((SwitchPreferenceCompat) findPreference(this.getString(R.string.pref_auto_resume))).setChecked(false);
        }
        setListeners();
    }

    private void setListeners() {

        Preference autoResumeApps = findPreference(getString(R.string.pref_choose_resume_apps));
        Preference autoPauseApps = findPreference(getString(R.string.pref_choose_pause_apps));

        // One listener serves both entries and dispatches on the key. Returning true marks the
        // click as handled; false lets the default handling run.
        Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals(getString(R.string.pref_choose_resume_apps))) {
                    launchResumeAppsSelector();
                    return true;
                } else if (preference.getKey().equals(getString(R.string.pref_choose_pause_apps))) {
                    launchPauseAppsSelector();
                    return true;
                } else {
                    return false;
                }
            }
        };
        autoResumeApps.setOnPreferenceClickListener(onPreferenceClickListener);
        autoPauseApps.setOnPreferenceClickListener(onPreferenceClickListener);

        // Registered on each resume and unregistered in onPause, so it fires only while the
        // fragment is in front.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangedListener);
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, so an
     * unreferenced listener could be garbage-collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(getString(R.string.pref_auto_resume)) || key.equals(getString(R.string.pref_auto_pause))) {
                // Only switching a setting on asks for access; switching it off needs none.
                if (sharedPreferences.getBoolean(key, false) && !PermissionUtil.hasUsageAccess(getActivity())) {
                    PermissionUtil.showGetUsageAccessDialog(getContext());
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangedListener);
    }

    private void launchResumeAppsSelector() {
        // The resume and pause selectors differ only in the preference key passed to the selector
        // activity.
        AADInterface.showSelectionActivity(getActivity(), StaticStrings.PREF_AUTO_RESUME_KEY);
    }

    private void launchPauseAppsSelector() {
        AADInterface.showSelectionActivity(getActivity(), StaticStrings.PREF_AUTO_PAUSE_KEY);
    }
}

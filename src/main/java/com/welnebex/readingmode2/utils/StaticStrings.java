/*
 * String constants for the app: an AdMob application ID, plus the file names and keys used with
 * SharedPreferences.
 */
package com.welnebex.readingmode2.utils;

public class StaticStrings {
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The name of a preferences file, not a key inside one; SettingsUtil opens it for its settings
     * snapshot.
     */
    public static final String PREF_CACHED_SETTINGS_FILE_KEY = "cached_prefs_file_key";
    /**
     * Read from the default preferences to choose which profile file to open.
     */
    public static final String PREF_STRING_ACTIVE_PROFILE_KEY = "active_profile_key";
    public static final String PREF_AUTO_RESUME_KEY = "auto_resume_apps";
    public static final String PREF_AUTO_PAUSE_KEY = "auto_pause_apps";
    public static final String PREF_IS_FIRST_LAUNCH = "is_first_launch";
    public static final String PREF_INSTALL_DATE = "install_date";
    public static final String PREF_HAS_USER_RATED = "has_user_rated";

    public static final String PREF_SPL_ACTION_CLOSED_COUNT = "spl_action_closed_cnt";

}

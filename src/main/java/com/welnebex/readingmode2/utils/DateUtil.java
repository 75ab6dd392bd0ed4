/*
 * Records the first launch in the default shared preferences and counts whole days since then.
 * isFirstLaunch stays true, and the day count has no stored start, until saveFirstLaunchDate has
 * run once.
 */
package com.welnebex.readingmode2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class DateUtil {

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(StaticStrings.PREF_IS_FIRST_LAUNCH, true);
    }

    public static void saveFirstLaunchDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit()
                .putLong(StaticStrings.PREF_INSTALL_DATE, new Date(System.currentTimeMillis()).getTime())
                .putBoolean(StaticStrings.PREF_IS_FIRST_LAUNCH, false)
                .apply();
    }

    public static int getDaysSinceFirstLaunch(Context context) {

        Date today = new Date(System.currentTimeMillis());
        long defaultTime = today.getTime();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored install date the default is the current time, so the result is 0.
        Date firstLaunchDate = new Date(prefs.getLong(StaticStrings.PREF_INSTALL_DATE, defaultTime));

        return daysBetween(firstLaunchDate, today);
    }

    public static int daysBetween(Date d1, Date d2){
        // Division truncates toward zero: 36 hours apart gives 129600000 / 86400000 = 1, and a d1
        // later than d2 gives a negative count.
        return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }


}

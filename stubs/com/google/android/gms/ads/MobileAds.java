/*
 * Stand-in for the ad service's MobileAds (stubs/, see README): the ad service is not rebuilt
 * here, so initialising it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the real MobileAds, which initialises the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}

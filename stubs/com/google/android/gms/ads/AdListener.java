/*
 * Stand-in for the ad service's AdListener (stubs/, see README): the callbacks an AdView reports
 * to; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

/*
 * Stand-in for the ad service's AdView (stubs/, see README): the ad service is not rebuilt, so
 * loadAd shows a plain placeholder banner and reports it loaded later on the main thread, as the
 * real service answers asynchronously.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * No ad is requested, unlike the real AdView. A local banner is shown and onAdFailedToLoad is
     * never called.
     */
    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                TextView banner = new TextView(getContext());
                banner.setText("Ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.BLACK);
                banner.setBackgroundColor(Color.LTGRAY);
                banner.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
                removeAllViews();
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (mAdListener != null) mAdListener.onAdLoaded();
            }
        });
    }
}

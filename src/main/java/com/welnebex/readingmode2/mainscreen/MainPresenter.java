/*
 * Drives MainActivity. init reads the saved profile, has the activity build its views, applies the
 * current service status, shows the settings fragment, and listens for service-state broadcasts
 * before starting billing setup. Billing runs asynchronously: setup first, then an inventory query
 * whose listener decides whether to show or hide ads. Drawer profile changes and status-container
 * taps come back here, where the profile is stored and the service is started, stopped or
 * restarted. viewDestroyed drops the receiver and sets the helper to null, which pending billing
 * callbacks check.
 */
package com.welnebex.readingmode2.mainscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.billingutil.IabHelper;
import com.welnebex.readingmode2.billingutil.IabResult;
import com.welnebex.readingmode2.billingutil.Inventory;
import com.welnebex.readingmode2.billingutil.Purchase;
import com.welnebex.readingmode2.donate.DonateActivity;
import com.welnebex.readingmode2.impl.RMService;
import com.welnebex.readingmode2.utils.CustomTypes;
import com.welnebex.readingmode2.utils.DateUtil;
import com.welnebex.readingmode2.utils.IAPUtils;
import com.welnebex.readingmode2.utils.PermissionUtil;
import com.welnebex.readingmode2.utils.StaticStrings;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class MainPresenter {

    private static final String LOG_TAG = MainPresenter.class.getSimpleName();
    private final MainActivity mActivity;
    private IabHelper mHelper;
    String mActiveProfileKey;

    private SharedPreferences mDefaultPrefs;
    private BroadcastReceiver mServiceStateReceiver;

    /**
     * Any one donation SKU whose purchase passes payload verification counts as premium. A failed
     * query or a disposed helper leaves hasPremium false, so ads are shown in those cases too.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            boolean hasPremium = false;
            if (mHelper != null && !result.isFailure()) {
                Log.d(LOG_TAG, "Query inventory was successful.");
                String[] skuList = IAPUtils.SKU_DONATE_LIST;
                for(String sku: skuList) {
                    Purchase purchase = inventory.getPurchase(sku);
                    if(purchase != null && IAPUtils.verifyDeveloperPayload(purchase)) {
                        hasPremium = true;
                        break;
                    }
                }
            }
            Log.d(LOG_TAG, "User is " + (hasPremium ? "PREMIUM" : "NOT PREMIUM"));
            if(!hasPremium)mActivity.showAd();
            else mActivity.hideAd();
        }
    };

    public MainPresenter(MainActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * The first-launch date is saved before initViews, because the rate/share card and later
     * showAd count days from it. initViews must precede toggleState, which needs the scenes.
     * Forcing toggleState applies a scene even when the service is inactive.
     */
    public void init(Bundle savedInstanceState) {

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if(DateUtil.isFirstLaunch(mActivity)) {
            DateUtil.saveFirstLaunchDate(mActivity);
        }

        readSavedPreferences();

        mActivity.initViews(mActiveProfileKey);

        mActivity.toggleState(RMService.IS_SERVICE_STATUS_ACTIVE, true);

        //First check if the activity is being launched for the first time or is recreating
        if (savedInstanceState == null) {
            mActivity.settingFragmentTransaction(mActiveProfileKey);
        }

        mServiceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the static flag rather than the intent and does not force, so a broadcast
                // matching the shown state changes nothing.
                mActivity.toggleState(RMService.IS_SERVICE_STATUS_ACTIVE, false);
            }
        };
        // Registered here and unregistered in viewDestroyed.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mServiceStateReceiver, new IntentFilter(RMService.EVENT_SERVICE_STATE_CHANGED));

        startIabSetup();
    }

    /**
     * Setup and the inventory query are both asynchronous, so the ad decision is made only inside
     * their callbacks.
     */
    private void startIabSetup() {
        // fetch the public key used to verify purchase signatures
        String base64EncodedPublicKey = IAPUtils.getPublicKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(LOG_TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(LOG_TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "Setup finished.");

                // mHelper may have been set to null by viewDestroyed while setup was still
                // pending.
                if (!result.isSuccess() || mHelper == null) {
                    // Setup failed or the helper is gone, fall back to showing ads.
                    mActivity.showAd();
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                try {
                    List<String> skuList = Arrays.asList(IAPUtils.SKU_DONATE_LIST);
                    mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(LOG_TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    public void readSavedPreferences() {
        // Falls back to the default profile name when no key has been stored yet.
        mActiveProfileKey = mDefaultPrefs.getString(StaticStrings.PREF_STRING_ACTIVE_PROFILE_KEY, mActivity.getString(R.string.default_profile));
    }

    public void toggleFabClicked() {
        // The scene flips to the opposite of the flag before the service changes. The branch reads
        // the same flag: if it is false, the active scene is shown and the service is started as
        // active; if it is true, the service is stopped.
        mActivity.toggleState(!RMService.IS_SERVICE_STATUS_ACTIVE, false);
        if (!RMService.IS_SERVICE_STATUS_ACTIVE) {
            RMService.startRMService(mActivity, CustomTypes.SERVICE_STATUS_ACTIVE);
        } else {
            Intent stopServiceIntent = new Intent(mActivity, RMService.class);
            mActivity.stopService(stopServiceIntent);
        }
    }

    public void profileChangedFromNavigationPanel(String profileKey) {
        mActiveProfileKey = profileKey;
        mActivity.settingFragmentTransaction(mActiveProfileKey);
        // apply() updates the in-memory preferences immediately, so the new key is already
        // readable when the service restarts, even before the disk write finishes.
        mDefaultPrefs.edit().
                putString(StaticStrings.PREF_STRING_ACTIVE_PROFILE_KEY, mActiveProfileKey)
                .apply();
        RMService.restartService(mActivity);
    }

    public void viewResumed() {
        PermissionUtil.manageMainPermissions(mActivity);
    }

    public void viewDestroyed() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mServiceStateReceiver);
        // The helper is disposed once any running operation finishes, then dropped so that late
        // callbacks see null.
        if (mHelper != null) mHelper.disposeWhenFinished();
        mHelper = null;
    }

    public void adCloseClicked() {
        Log.d(LOG_TAG, "Ad close clicked");
        // The banner is hidden at once and the dialog offers donating; cancel only dismisses it.
        mActivity.hideAd();
        new LovelyStandardDialog(mActivity)
                .setTopColorRes(R.color.blue)
                .setIcon(R.drawable.ic_sad)
                .setPositiveButtonColorRes(R.color.remove_ad_dialog_pos_btn_clr)
                .setNegativeButtonColorRes(R.color.remove_ad_dialog_neg_btn_clr)
                .setTitle(R.string.remove_ads_title)
                .setMessage(R.string.remove_ads_desc)
                .setPositiveButton(R.string.donate, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.startActivity(new Intent(mActivity, DonateActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

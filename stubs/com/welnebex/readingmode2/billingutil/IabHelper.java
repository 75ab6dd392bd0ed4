/*
 * Billing stand-in (stubs/, see README): the store's billing client and service are not rebuilt.
 * Setup succeeds, an inventory query answers with what is owned, which is nothing unless a test's
 * own call to setOwnedSkusForTest says otherwise, and a purchase never goes through: the user has
 * not paid. Each answer comes later on the main thread, as the real service's does. The public key
 * is kept as it is given, and neither read nor decoded.
 */
package com.welnebex.readingmode2.billingutil;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final String LOG_TAG = "IabHelper";

    private static final Set<String> sOwnedSkus = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    /** For tests only: the SKUs that inventory queries report as owned from now on. */
    public static void setOwnedSkusForTest(String... skus) {
        sOwnedSkus.clear();
        sOwnedSkus.addAll(Arrays.asList(skus));
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Always succeeds without binding to a billing service, unlike the real helper, which can
     * report failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * querySkuDetails and moreSubsSkus are ignored. Only moreItemSkus are matched against the
     * owned set.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("queryInventory");
        answer(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : moreItemSkus) {
                    if (sOwnedSkus.contains(sku)) inventory.addPurchase(new Purchase(sku, ""));
                }
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        answer(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Purchase not completed: unpaid."), null);
            }
        });
    }

    /** No answer still pending reaches its listener after this. */
    public void disposeWhenFinished() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private void answer(Runnable runnable) {
        if (mDebugLog) Log.d(LOG_TAG, "Answering on the main thread.");
        mHandler.post(runnable);
    }
}

/*
 * Lists the donation SKUs and starts an in-app purchase for the one tapped, then shows a toast
 * saying whether it went through. onCreate fills the list from IAPUtils.SKU_DONATE_LIST and starts
 * the IabHelper setup. onItemClick hands the chosen SKU, RC_REQUEST and mPurchaseFinishedListener
 * to the helper. onDestroy disposes of the helper. mHelper is the state these steps share: it is
 * created in onCreate and set to null in onDestroy.
 */
package com.welnebex.readingmode2.donate;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.billingutil.IabHelper;
import com.welnebex.readingmode2.billingutil.IabResult;
import com.welnebex.readingmode2.billingutil.Purchase;
import com.welnebex.readingmode2.utils.IAPUtils;

/**
 * Lists the donation SKUs and buys the chosen one through in-app billing, telling the user
 * whether the purchase went through.
 */
public class DonateActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = DonateActivity.class.getSimpleName();
    private IabHelper mHelper;

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "Purchase finished: " + result);
            // The && short-circuits, so IAPUtils.verifyDeveloperPayload is only called for results
            // that are not failures; either a failed result or a rejected payload leads to the
            // failure toast.
            boolean isDone = !result.isFailure() && IAPUtils.verifyDeveloperPayload(purchase);
            Toast.makeText(DonateActivity.this,
                    isDone ? R.string.purchase_done : R.string.purchase_failed, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        ListView skuListView = findViewById(R.id.donateListView);
        // The adapter is built straight from SKU_DONATE_LIST, so a list position is also an index
        // into that array, which onItemClick relies on.
        skuListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                IAPUtils.SKU_DONATE_LIST));
        skuListView.setOnItemClickListener(this);

        mHelper = new IabHelper(this, IAPUtils.getPublicKey());
        // Setup runs asynchronously and its result is only logged, not stored, so onItemClick does
        // not check whether setup succeeded.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "Setup finished: " + result);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String sku = IAPUtils.SKU_DONATE_LIST[position];
        try {
            // An empty string goes in as the developer payload.
            mHelper.launchPurchaseFlow(this, sku, IAPUtils.RC_REQUEST, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The tap is dropped with only a log line, so the user sees no toast when another
            // helper operation is still running.
            Log.e(LOG_TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check keeps a second onDestroy from failing, and clearing the field afterwards
        // keeps the disposed helper from being used again.
        if (mHelper != null) mHelper.disposeWhenFinished();
        mHelper = null;
    }
}

/*
 * Billing stand-in (stubs/, see README): an owned item as the billing stand-in IabHelper reports it.
 */
package com.welnebex.readingmode2.billingutil;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}

/*
 * Billing stand-in (stubs/, see README): the items owned, as the billing stand-in IabHelper's
 * inventory query answers them.
 */
package com.welnebex.readingmode2.billingutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** The purchase of the given SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}

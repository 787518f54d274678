/*
 * Two sku-keyed maps filled by IabHelper's inventory query: product details and verified
 * purchases. Lookups return null for unknown skus. getAllPurchases copies the values into a new
 * list on each call, so changing that list leaves the map untouched.
 */
package com.eldatec.libs.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and purchases returned by one inventory query.
 */
class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    @Override
    public String toString() {
        return "Inventory[skus=" + mSkuMap.keySet() + ", purchases=" + mPurchaseMap.keySet() + "]";
    }
}

/*
 * Holds one store purchase, parsed from its JSON receipt, together with the signature and item
 * type that came with it. The constructor copies the fields it needs out of that JSON. toString
 * and buildFromString turn the purchase into, and back from, a small JSON string holding just the
 * raw receipt, signature and item type. ReceiptVerifier stores and matches purchases in that form.
 * The subscription expiry is not part of the string, so after a round trip it is zero until set
 * again.
 */
package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
class Purchase {
    /**
     * These are the keys of the compact string form; toString and buildFromString must use the
     * same three names, or stored purchases stop loading.
     */
    private static final String STRINGFIED_ITEM_TYPE = "itemType";
    private static final String STRINGFIED_ORIGINAL_JSON = "originalJson";
    private static final String STRINGFIED_SIGNATURE = "signature";

    String mItemType;  // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    long mSubscriptionExpireTime;

    /**
     * Throws JSONException only when the receipt is not a JSON object. Missing fields fall back to
     * an empty string from optString, or to zero from optLong and optInt, rather than failing.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;

        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Takes the token key if present, otherwise purchaseToken, otherwise an empty string; a
        // receipt carrying only purchaseToken yields that value.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSubscriptionExpireTime = 0L;
    }

    /**
     * Returns null instead of throwing whenever the string cannot be parsed or lacks any of the
     * three keys, so callers must expect null.
     */
    public static Purchase buildFromString(String stringified) throws JSONException {
        Purchase builtValue = null;

        try {
            JSONObject jsonPurchase = new JSONObject(stringified);

            String itemType = jsonPurchase.getString(STRINGFIED_ITEM_TYPE);
            String originalJson = jsonPurchase.getString(STRINGFIED_ORIGINAL_JSON);
            String signature = jsonPurchase.getString(STRINGFIED_SIGNATURE);

            builtValue = new Purchase(itemType, originalJson, signature);
        } catch (Exception e) {
            // Ignored
        }

        return builtValue;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Joins order id and token with a slash; with an empty order id the result starts with the
     * slash.
     */
    public String getId() {
        return mOrderId + "/" + mToken;
    }

    public boolean isSubscription() {
        return mItemType.equals("subs");
    }

    /**
     * Ignored unless the item type is subs, so an in-app item keeps an expiry of zero.
     */
    public void setSubscriptionExpireTime(long expireTimeMillis) {
        if (this.isSubscription())
            this.mSubscriptionExpireTime = expireTimeMillis;
    }

    public long getSubscriptionExpireTime() {
        return this.mSubscriptionExpireTime;
    }

    /**
     * Returns an empty string if building the JSON fails. The same receipt, signature and type
     * always give the same string, which ReceiptVerifier relies on to spot duplicates in its
     * unverified list.
     */
    @Override
    public String toString() {
        String builtValue = "";

        try {
            JSONObject relevantFields = new JSONObject();
            relevantFields.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
            relevantFields.accumulate(STRINGFIED_SIGNATURE, mSignature);
            relevantFields.accumulate(STRINGFIED_ITEM_TYPE, mItemType);

            builtValue = relevantFields.toString();
        } catch (JSONException e) {
            // Ignored
        }

        return builtValue;
    }
}

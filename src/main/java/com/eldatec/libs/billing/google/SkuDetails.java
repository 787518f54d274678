/*
 * Parses a store product JSON string once, in the constructor, into string fields that the getters
 * return unchanged. The raw JSON is kept for toString, and the item type comes from the caller
 * rather than the JSON, with the one-argument constructor using "inapp".
 */
package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mMicrosPrice;
    String mTitle;
    String mDescription;
    String mCurrencyCode;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException here, before any field other than the item type and
        // raw JSON is set.
        JSONObject o = new JSONObject(mJson);
        // optString gives an empty string for a missing key, so absent fields read as "" rather
        // than null.
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mMicrosPrice = o.optString("price_amount_micros");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // Only the currency code falls back to null when absent, so callers must test it for null,
        // not for empty.
        mCurrencyCode = o.optString("price_currency_code", null);
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getMicrosPrice() { return mMicrosPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getCurrencyCode() { return mCurrencyCode; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}

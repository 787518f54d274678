/*
 * Mutable bag of options read by BillingManagerFactory. The store type and context are fixed at
 * construction, and analytics, listener and debug are typed fields. Everything else, including the
 * public key and product list, lives in a string-keyed property map. The key constants are the
 * names the factory reads, so a value must be put under exactly that key to be seen. Debug starts
 * false.
 */
package com.eldatec.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

class BillingManagerSettings {

    /**
     * Keys for putProperty; the type each value must have is whatever the factory casts it to.
     */
    public static final String RECEIPT_VERIFIER = "receiptVerifier";
    public static final String XIAOMI_CONSUMABLES = "xiaomiConsumables";
    public static final String XIAOMI_NON_CONSUMABLES = "xiaomiNonConsumables";
    public static final String APP_ID = "appId";
    public static final String SKU_VALIDATOR_WHITE_LIST = "skuWhiteList";
    public static final String CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider";

    /**
     * getPublicKey and getProducts read these two keys from the same map, so they are set with
     * putProperty rather than a setter.
     */
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PRODUCTS_KEY = "productsKey";

    private BillingManagerFactory.BillingManagerType type;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    private HashMap<String, Object> properties;
    private Context context;
    private boolean debug;

    public BillingManagerSettings(BillingManagerFactory.BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;

        debug = false;

        // Null values are allowed, and putting an existing key replaces its value.
        properties = new HashMap();
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public String getPublicKey() {
        return (String) properties.get(PUBLIC_KEY);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Unchecked cast: whatever was put under PRODUCTS_KEY is returned as a list of strings, and
     * null if nothing was put.
     */
    public List<String> getProducts() {
        return (List<String>) properties.get(PRODUCTS_KEY);
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    /**
     * The select methods overwrite the type given to the constructor, so the last call before
     * createBillingManager decides the store.
     */
    public void selectGoogle() {
        this.type = BillingManagerFactory.BillingManagerType.GOOGLE;
    }

    public void selectAmazon() {
        this.type = BillingManagerFactory.BillingManagerType.AMAZON;
    }

    public void selectXiaomi() {
        this.type = BillingManagerFactory.BillingManagerType.XIAOMI;
    }

    public void selectCafeBazaar() {
        this.type = BillingManagerFactory.BillingManagerType.CAFEBAZAAR;
    }
}

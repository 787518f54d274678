/*
 * Turns a BillingManagerSettings into a ready IBilling for one of four stores.
 * createBillingManager switches on the settings' type and hands the settings to one private
 * creator per store. Each creator pulls the common getters, plus its own optional properties from
 * the settings map, and passes them to that store's constructor. Properties come back as Object
 * and are cast unchecked, so a value stored under a key with the wrong type surfaces as a
 * ClassCastException when it is read or used. An absent key yields null.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.cafebazaar.CafeBazaarBilling;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;

import java.util.List;

public class BillingManagerFactory {

    /**
     * Closed set of stores the factory can build; BillingManagerSettings holds one of these, and
     * its select methods switch between them.
     */
    enum BillingManagerType {
        GOOGLE, AMAZON, XIAOMI, CAFEBAZAAR
    }

    /**
     * Each of the four enum values has a creator that returns a new instance, so the result is
     * non-null for any set type; a settings object whose type is null makes the switch throw
     * NullPointerException.
     */
    public static IBilling createBillingManager(BillingManagerSettings billingManagerSettings) {
        IBilling billingManager = null;

        switch (billingManagerSettings.getType()) {

            case GOOGLE:
                billingManager = createGoogleBillingManager(billingManagerSettings);
                break;

            case AMAZON:
                billingManager = createAmazonBillingManager(billingManagerSettings);
                break;

            case XIAOMI:
                billingManager = createXiaomiBillingManager(billingManagerSettings);
                break;

            case CAFEBAZAAR:
                billingManager = createCafeBazaarBillingManager(billingManagerSettings);
                break;
        }

        return billingManager;
    }

    private static IBilling createCafeBazaarBillingManager(BillingManagerSettings billingManagerSettings) {
        // A missing receipt verifier, white list or player id provider comes back from the map as
        // null and is passed on unchanged.
        ReceiptVerifierServer receiptVerifier = (ReceiptVerifierServer)
                billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        List<String> skuWhiteList = (List<String>)
                billingManagerSettings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        CustomPlayerIdProvider customPlayerIdProvider = (CustomPlayerIdProvider)
                billingManagerSettings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);

        // The first install id is looked up from the context here, so the billing object receives
        // it at construction.
        return new CafeBazaarBilling(
                billingManagerSettings.getContext(),
                billingManagerSettings.getProducts(),
                billingManagerSettings.getPublicKey(),
                billingManagerSettings.getBillingAnalytics(),
                billingManagerSettings.getBillingListener(),
                receiptVerifier,
                skuWhiteList,
                AnalyticsInfoRetriever.getFirstInstallId(billingManagerSettings.getContext()),
                customPlayerIdProvider,
                billingManagerSettings.isDebug()
        );
    }

    /**
     * Builds with the same arguments, in the same order, as the CafeBazaar creator; only the
     * constructed class differs.
     */
    private static IBilling createGoogleBillingManager(BillingManagerSettings bms)
    {
        ReceiptVerifierServer receiptVerifier = (ReceiptVerifierServer)
                bms.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        List<String> skuWhiteList = (List<String>)
                bms.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        CustomPlayerIdProvider customPlayerIdProvider = (CustomPlayerIdProvider)
                bms.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);

        return new GoogleBilling(
                bms.getContext(),
                bms.getProducts(),
                bms.getPublicKey(),
                bms.getBillingAnalytics(),
                bms.getBillingListener(),
                receiptVerifier,
                skuWhiteList,
                AnalyticsInfoRetriever.getFirstInstallId(bms.getContext()),
                customPlayerIdProvider,
                bms.isDebug());
    }

    private static IBilling createAmazonBillingManager(BillingManagerSettings bms)
    {
        // Amazon takes no public key, verifier or extra properties, and the settings' debug flag
        // is not passed either.
        return new AmazonBilling(
                bms.getContext(),
                bms.getProducts(),
                bms.getBillingAnalytics(),
                bms.getBillingListener()
        );
    }

    private static IBilling createXiaomiBillingManager(BillingManagerSettings bms) {

        // Xiaomi gets its products from the XIAOMI_CONSUMABLES and XIAOMI_NON_CONSUMABLES
        // properties as ProductInfo lists rather than from getProducts, which this path does not
        // read.
        List<ProductInfo> consumables = (List<ProductInfo>)
                bms.getProperty(BillingManagerSettings.XIAOMI_CONSUMABLES);
        List<ProductInfo> nonConsumables = (List<ProductInfo>)
                bms.getProperty(BillingManagerSettings.XIAOMI_NON_CONSUMABLES);
        String appId = (String) bms.getProperty(BillingManagerSettings.APP_ID);

        // The listener set on the settings must be a BroadcastBillingListener for this store; any
        // other BillingListener fails this cast with ClassCastException.
        BroadcastBillingListener listener = (BroadcastBillingListener)
                bms.getBillingListener();

        return new XiaomiBilling(
                bms.getContext(),
                consumables,
                nonConsumables,
                bms.getPublicKey(),
                appId,
                bms.getBillingAnalytics(),
                listener,
                bms.isDebug());
    }
}

package com.android.vending.billing;

/** Test-only: lets a test mark a purchase as owned in the billing service stand-in. */
public class PaidPurchases {
    public static void sell(android.app.PendingIntent paymentScreen) {
        IInAppBillingService.Store.instance.buyIntent = paymentScreen;
    }

    public static void own(String type, String sku, String token, String json, String signature) {
        IInAppBillingService.Store.instance.own(type, sku, token, json, signature);
    }
}

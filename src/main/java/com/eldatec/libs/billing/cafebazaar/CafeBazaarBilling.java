/*
 * Reuses GoogleBilling for everything. The constructor passes each argument straight through, and
 * the one override swaps the intent that initBuyIntent returns for one aimed at another store app.
 */
package com.eldatec.libs.billing.cafebazaar;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;

import java.util.List;

public class CafeBazaarBilling extends GoogleBilling {
    public CafeBazaarBilling(Context ctx, List<String> skuList, String appKey, @Nullable BillingAnalytics analytics, BillingListener listener, @Nullable ReceiptVerifierServer server, @Nullable List<String> productsIdToIgnore, String fiu, @Nullable CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        super(ctx, skuList, appKey, analytics, listener, server, productsIdToIgnore, fiu, customPlayerIdProvider, debug);
    }

    @Override
    public Intent initBuyIntent() {
        // The action string plus setPackage make the intent explicit, so it resolves only to
        // components of that one package.
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage("com.farsitel.bazaar");
        return intent;
    }
}

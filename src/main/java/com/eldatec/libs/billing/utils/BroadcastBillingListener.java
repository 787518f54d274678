/*
 * Wraps another BillingListener and forwards each callback to it unchanged, with side effects on
 * two paths. A successful purchase list refresh or a successful purchase marks the user as paying
 * through the BillingManager, and a successful purchase also sends a local broadcast carrying the
 * product id. setBillingManager must be called before either of those callbacks arrives with
 * success, because both dereference the manager.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

public class BroadcastBillingListener implements BillingListener {

    /**
     * Action of the local broadcast sent after each successful purchase; receivers register with
     * LocalBroadcastManager for this action and read the "productId" extra.
     */
    private static final String PURCHASED_ACTION = "com.eldatec.libs.billing.ACTION_PURCHASED";

    private LocalBroadcastManager broadcastManager;
    private BillingListener wrappedListener;
    private BillingManager billingManager;

    public BroadcastBillingListener(@NonNull Context context,
                                    @NonNull BillingListener listener) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        wrappedListener = listener;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        wrappedListener.onProductsUpdateFinished(success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        if (success) {
            // Only a successful refresh that returns at least one purchase sets the paying flag;
            // an empty list or a failed refresh leaves it as it was, and nothing here ever clears
            // it.
            if (!billingManager.getPurchases().isEmpty()) {
                billingManager.setPayingUser(true);
            }
        }
        wrappedListener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onBillingStarted(boolean successfully) {
        wrappedListener.onBillingStarted(successfully);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo,
                                   PurchaseResult purchaseResult) {
        if (purchaseResult == PurchaseResult.SUCCESS) {
            billingManager.setPayingUser(true);
            // The paying flag is set and the broadcast sent before the wrapped listener is told,
            // so both have already happened when the wrapped callback runs.
            Intent intent = new Intent(PURCHASED_ACTION);
            intent.putExtra("productId", purchaseInfo.getSku());
            broadcastManager.sendBroadcast(intent);
        }
        wrappedListener.onPurchaseFinished(purchaseInfo, purchaseResult);
    }

    @Override
    public void onConsumeFinished(String sku, boolean successfully) {
        wrappedListener.onConsumeFinished(sku, successfully);
    }

    @Override
    public void onCancelProduct(String sku) {
        wrappedListener.onCancelProduct(sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        wrappedListener.onRefundProduct(sku);
    }

    @Override
    public void onException(Exception e) {
        wrappedListener.onException(e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}

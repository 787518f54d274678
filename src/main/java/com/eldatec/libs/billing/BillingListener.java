/*
 * Declares the callbacks a billing backend uses to report results: catalog and owned-purchase
 * refreshes, startup, each purchase outcome as a PurchaseResult, consumption, cancellation,
 * refund, errors and subscription expiry changes.
 */
package com.eldatec.libs.billing;

public interface BillingListener {
    /** The result of a purchase process. */
    enum PurchaseResult {
        SUCCESS,
        SKU_INVALID,
        FAILED,
        PRODUCT_ALREADY_OWNED,
        RECEIPT_INVALID,
        USER_CANCELED
    }

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean success);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onConsumeFinished(String sku, boolean success);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onException(Exception e);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}

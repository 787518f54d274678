package com.eldatec.libs.billing;

import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/** Class that logs all important events into Analytics. */
public class BillingAnalytics {
    private AnalyticsManager analyticsManager;
    private String currency;
    /**
     * The source of the most recent purchase started. Later consume and flow-completed events
     * reuse it.
     */
    private String source;

    private static final String PREFIX = "[TFG_STORE_KIT] ";

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        if (analyticsManager == null) {
            throw new IllegalArgumentException("Analytics Manager cannot be null");
        }
        this.analyticsManager = analyticsManager;
    }

    /** Checks if a currency code has been set properly.
     * @return true or false depending on if there is a currency code set.
     */
    public boolean isCurrencySet() {
        // Null and the empty string both count as not set.
        return !TextUtils.isEmpty(currency);
    }

    /** Sets currency code to be sent in all purchase events.
     * @param currency a currency code.
     */
    public void setCurrency(String currency) {
        Logger.log(this, "Setting currency code to: " + currency);
        this.currency = currency;
    }

    /**
     * Always returns a new map, so callers' maps are never changed. A null or empty input gives a
     * map that has only the currency, or an empty map.
     */
    protected Map<String, String> createParams(Map<String, String> params) {
        Map<String, String> paramsCopy = new HashMap<>();
        if (params != null && !params.isEmpty()) {
            paramsCopy.putAll(params);
        }

        if (isCurrencySet()) {
            // Put after the caller's parameters, so the currency set here overrides any "currency"
            // key passed in.
            paramsCopy.put("currency", currency);
        }

        return paramsCopy;
    }

    /** Logs the initiation of a purchase. */
    // [TFG_STORE_KIT] IAP_01_BuyProduct
    public void onPurchaseInitiated(String productId, String source, Map<String, String> params) {
        // Remembered for later events in the same flow; it is overwritten by the next purchase.
        this.source = source;

        Map<String, String> paramsCopy = createParams(params);
        // Put after createParams, so these fixed keys override any caller keys with the same name.
        paramsCopy.put("productId", productId);
        paramsCopy.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_BuyProduct", paramsCopy);
    }

    /** Logs a purchase success.
     */
    // [TFG_STORE_KIT] IAP_02_PaymentOK
    public void onPurchaseSucceeded(String productId, String orderId, long dateMs, String status) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("transaction_id", orderId);
        // Converted from milliseconds to whole seconds, for example 1500000 ms becomes "1500".
        paramsCopy.put("transaction_date", String.valueOf(dateMs / 1000));
        paramsCopy.put("transaction_state", status);

        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentOK", paramsCopy);
    }

    /** Logs when a user tries to buy a product but the system is already processing a previous purchase.
     */
    // [TFG_STORE_KIT] IAP_01_AlreadyProcessing
    public void onPurchaseFailed_AlreadyProcessing(String productId, String source) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_AlreadyProcessing", paramsCopy);
    }

    /** Logs a product not found
     */
    // [TFG_STORE_KIT] IAP_01_ProductNotLoaded
    public void onPurchaseFailed_ProductNotFound(String productId, String source) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_ProductNotLoaded", paramsCopy);
    }

    /** Logs user manually canceling the purchase operation.
     */
    // [TFG_STORE_KIT] IAP_01_CancelProduct
    public void onPurchaseFailed_UserCanceled(String productId) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);

        analyticsManager.sendEvent(PREFIX + "IAP_01_CancelProduct", paramsCopy);
    }

    /** Logs the failure of a purchase.
     */
    // [TFG_STORE_KIT] IAP_02_PaymentFailed
    public void onPurchaseFailed_GeneralIssue(String productId, int errorCode, String errorText) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("errorCode", String.valueOf(errorCode));
        paramsCopy.put("error", errorText);

        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentFailed", paramsCopy);
    }

    /** Logs the initiation of a restore.
     */
    // [TFG_STORE_KIT] IAP_02_RestoreRequested
    public void onRestorePurchasesRequested() {
        Map<String, String> paramsCopy = createParams(null);

        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreRequested", paramsCopy);
    }

    /** Logs a restore success.
     */
    // [TFG_STORE_KIT] IAP_02_RestoreCompleted
    public void onRestorePurchasesSucceeded() {
        Map<String, String> paramsCopy = createParams(null);

        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreCompleted", paramsCopy);
    }

    /** Logs the failure of a restore, with its error code and message.
     */
    // [TFG_STORE_KIT] IAP_02_RestoreFailed
    public void onRestorePurchasesFailed(int errorCode, String message) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("errorCode", String.valueOf(errorCode));
        paramsCopy.put("error", message);

        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreFailed", paramsCopy);
    }

    /** Logs the successful server validation of a receipt.
     */
    //[TFG_STORE_KIT] IAP_03_ReceiptValidated_<productId>
    public void onReceiptValidationSucceeded(String productId, String transactionId) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("transaction_id", transactionId);

        // The product id is part of the event name, so each product logs under its own event.
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptValidated_" + productId, paramsCopy);
    }

    /** Logs the failed server validation of a receipt.
     */
    // [TFG_STORE_KIT] IAP_03_ReceiptNotValidated
    public void onReceiptValidationDenied(String productId,String orderId) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("transaction_id", orderId);

        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptNotValidated", paramsCopy);
    }

    /** Logs the failure of receipt validation. */
    // [TFG_STORE_KIT] IAP_03_FailedToValidate
    public void onReceiptValidationFailed(String error) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("error", error);

        analyticsManager.sendEvent(PREFIX + "IAP_03_FailedToValidate", paramsCopy);
    }

    /** Logs when the purchase flow has finished ok.
     */
    // [TFG_STORE_KIT] IAP_04_TransactionFinishedOK_<productId>
    public void onPurchaseFlowCompleted(String productId, String orderId, Map<String, String> params) {
        Map<String, String> paramsCopy = createParams(params);
        paramsCopy.put("productId", productId);
        paramsCopy.put("transaction_id", orderId);

        // if source is empty, it may be a billing restore
        if (!TextUtils.isEmpty(source)) {
            paramsCopy.put("source", source);
        }

        analyticsManager.sendEvent(PREFIX + "IAP_04_TransactionFinishedOK_" + productId, paramsCopy);
    }

    /** Logs the initiation of a consume product action.
     */
    // [TFG_STORE_KIT] IAP_05_ConsumeRequested
    public void onConsumeRequested(String productId) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        // Unlike onPurchaseFlowCompleted, the source is added even when it is null or stale.
        paramsCopy.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeRequested", paramsCopy);
    }

    /** Logs the successful consume operation of a product.
     */
    // [TFG_STORE_KIT] IAP_05_ConsumeSucceeded
    public void onConsumeSucceeded(String productId) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeSucceeded", paramsCopy);
    }

    /** Logs the failure of a consume operation of a product.
     */
    // [TFG_STORE_KIT] IAP_05_ConsumeFailed
    public void onConsumeFailed(String productId, String error) {
        Map<String, String> paramsCopy = createParams(null);
        paramsCopy.put("productId", productId);
        paramsCopy.put("source", source);
        paramsCopy.put("error", error);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeFailed", paramsCopy);
    }
}

/*
 * Implements IBilling on top of MiPlatformIntegration, using product lists supplied by the caller
 * instead of a store query. A purchase request passes the availability checks, logs the user on to
 * the Xiaomi center if needed, looks up the product and starts a consumable or non-consumable
 * payment. The SDK result comes back through miPurchaseListener, which clears the in-progress
 * flag, records analytics and reports to the BillingListener. In debug mode purchased quantities
 * are kept per product in SharedPreferences, so that getPurchases and consumeProduct can work on
 * them. Subscription requests, purchase list refreshes, activity results and destroy do nothing.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XiaomiBilling implements IBilling {

    /**
     * Prefix of the SharedPreferences keys that hold, per sku, the count of debug purchases not
     * yet consumed; the key for sku "gem" is this prefix followed by "gem".
     */
    private static final String PURCHASE_PREFIX = "xiaomi_debug_purchase::";
    private static final String BILLING_PREFS = "com.topfreegames.billing";

    private BillingListener billingListener;
    private BillingAnalytics billingAnalytics;

    /**
     * Never null after construction, because the constructor swaps a null list for an empty one.
     * Non-consumables are bought as a single unit through BuyNonConsumable.
     */
    private List<ProductInfo> consumablesInfos, nonConsumablesInfos;

    /**
     * Set when a payment is handed to the SDK and cleared only in miPurchaseListener. While it is
     * set, checkIfBillingIsAvailable returns false and new requests are refused.
     */
    private boolean operationInProgress = false;
    private boolean debug = false;

    private MiPlatformIntegration miIntegration;

    private SharedPreferences sharedPreferences;

    /**
     * Receives every payment result started by performRequestPurchase. Code 0 maps to SUCCESS,
     * -18004 to USER_CANCELED, -18006 to PRODUCT_ALREADY_OWNED, and anything else to FAILED.
     */
    private MiPlatformIntegration.OnMiPurchaseFinished miPurchaseListener = new MiPlatformIntegration.OnMiPurchaseFinished() {
        @Override
        public void onMiPurchaseFinished(MiPurchaseResult result,
                                         MiPurchaseInfo purchaseInfo) {
            Logger.log(this, "Purchase finished with result = %s", result);

            operationInProgress = false;

            BillingListener.PurchaseResult fResult = BillingListener.PurchaseResult.FAILED;
            switch (result.getResponse()) {
                case -18004:
                    fResult = BillingListener.PurchaseResult.USER_CANCELED;
                    break;
                case -18006:
                    fResult = BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED;
                    break;
                case 0:
                    fResult = BillingListener.PurchaseResult.SUCCESS;
                    break;
            }

            // isSuccess tests for the same code 0 as the switch, so this branch runs exactly when
            // fResult is already SUCCESS.
            if (result.isSuccess()) {
                fResult = BillingListener.PurchaseResult.SUCCESS;
                billingAnalytics.onPurchaseSucceeded(purchaseInfo.getSku(),
                                                     purchaseInfo.getOrderId(),
                                                     new Date().getTime(),
                                                     "purchased");
                // In debug mode the bought count is added to the stored total: with 2 stored and a
                // request count of 1, the key becomes 3. commit writes synchronously.
                if (debug) {
                    String debugKey = PURCHASE_PREFIX + purchaseInfo.getSku();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    int existingCount = sharedPreferences.getInt(debugKey, 0);
                    editor.putInt(debugKey,
                                  existingCount + purchaseInfo.getMiBuyOfflineInfo().getCount());
                    editor.commit();
                }
            } else {
                // PRODUCT_ALREADY_OWNED and FAILED both go to analytics as a general issue with
                // the raw code; only a cancel is reported separately.
                if (fResult == BillingListener.PurchaseResult.USER_CANCELED) {
                    billingAnalytics.onPurchaseFailed_UserCanceled(purchaseInfo.getSku());
                } else {
                    billingAnalytics.onPurchaseFailed_GeneralIssue(purchaseInfo.getSku(),
                                                                   result.getResponse(),
                                                                   null);
                }
            }

            // The listener gets a plain PurchaseInfo without the Xiaomi buy request.
            PurchaseInfo fPurchaseInfo = new PurchaseInfo(purchaseInfo.getSku(),
                                                          purchaseInfo.getOrderId(),
                                                          purchaseInfo.getToken());

            if (fResult.equals(BillingListener.PurchaseResult.SUCCESS)) {
                billingAnalytics.onPurchaseFlowCompleted(purchaseInfo.getSku(),
                                                         purchaseInfo.getOrderId(),
                                                         null);
                billingListener.onPurchaseFinished(fPurchaseInfo, BillingListener.PurchaseResult.SUCCESS);
            } else {
                billingListener.onPurchaseFinished(fPurchaseInfo, fResult);
            }
        }
    };

    public XiaomiBilling(Context context,
                         List<ProductInfo> consumables,
                         List<ProductInfo> nonConsumables,
                         String miAppKey,
                         String miAppId,
                         BillingAnalytics analytics,
                         BroadcastBillingListener listener,
                         boolean debug) {
        // Set first so that the flag reaches MiPlatformIntegration.init below.
        this.debug = debug;
        Logger.log(this, "Creating Xiaomi billing");

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        // At most one of the two product lists may be null; a null one is replaced by an empty
        // list so later code can iterate both.
        if ((consumables == null) && (nonConsumables == null)) {
            throw new IllegalArgumentException("Products cannot be null!");
        }

        if ((miAppKey == null) || (miAppId == null)) {
            throw new IllegalArgumentException("AppKey and AppID cannot be null!");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        consumablesInfos = consumables == null ?
                new ArrayList<ProductInfo>()
                                               : consumables;
        nonConsumablesInfos = nonConsumables == null ?
                new ArrayList<ProductInfo>()
                                                     : nonConsumables;

        billingAnalytics = analytics;

        billingListener = listener;

        sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);

        // A failed init reports onBillingStarted(false) instead of throwing. The object still
        // exists, but isInitialized stays false, so every purchase request is rejected. A
        // ClassCastException from a non-Activity context is not caught.
        miIntegration = new MiPlatformIntegration();
        try {
            miIntegration.init(context,
                               miAppId,
                               miAppKey,
                               this.debug);
            listener.onBillingStarted(true);
        } catch (ExceptionInInitializerError ex) {
            listener.onBillingStarted(false);
        }
    }

    /**
     * Starts a login without a callback; if it succeeds, a later purchase skips the login step.
     */
    public void authenticateOnMiCenter() {
        miIntegration.authenticateOnGameCenter(null);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return (!operationInProgress) && miIntegration.isInitialized();
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(final String productId,
                                final Activity activity,
                                final String gameLocation,
                                final Map<String, String> customParams) {
        Logger.log(this, "Requesting purchase; productId=" + productId);
        boolean result = false;
        // An uninitialized integration and a payment already in progress both reject the request.
        // Only the in-progress case has its own analytics event, and both then get the
        // general-issue event with code 0, with no listener callback.
        if (!miIntegration.isInitialized()) {
        } else if (operationInProgress) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation);
        } else {
            result = true;
        }

        if (result) {
            // When the user is not logged on, the purchase continues only from the login callback.
            // A failed login is recorded in analytics with the SDK code, and the listener is not
            // called.
            if (miIntegration.loggedOnMiCenter()) {
                performRequestPurchase(productId, activity, gameLocation, customParams);
            } else {
                miIntegration.authenticateOnGameCenter(new MiPlatformIntegration.OnMiAuthenticationFinished() {
                    @Override
                    public void onMiAuthenticationFinished(boolean loggedOn,
                                                           int errorCode) {
                        if (!loggedOn) {
                            billingAnalytics.onPurchaseFailed_GeneralIssue(productId,
                                                                           errorCode,
                                                                           null);
                            return;
                        }
                        performRequestPurchase(productId, activity, gameLocation, customParams);
                    }
                });
            }
        } else {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null);
        }
    }

    private void performRequestPurchase(final String productId,
                                         Activity activity,
                                         String gameLocation,
                                         Map<String, String> customParams) {
        // The state is checked again because this method can also run from the login callback.
        boolean result = false;
        if (!miIntegration.isInitialized()) {
        } else if (!miIntegration.loggedOnMiCenter()) {
        } else {
            result = true;
        }
        // An unknown product or a failed check reports FAILED to the listener with no order id.
        // Analytics then gets product-not-found or a general issue, with product-not-found taking
        // precedence.
        ProductInfo productInfo = getProduct(productId);
        if (result && (productInfo != null)) {

            operationInProgress = true;
            billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);

            // A sku listed among non-consumables goes through BuyNonConsumable; anything else is
            // bought as one consumable unit. A sku in both lists is found as a consumable by
            // getProduct but bought as a non-consumable.
            boolean isSubscription = isSubscription(productId);

            if (isSubscription) {
                miIntegration.BuyNonConsumable(productId, miPurchaseListener);
            } else {
                miIntegration.BuyConsumable(productId, 1, miPurchaseListener);
            }
        } else {
            PurchaseInfo errorInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(errorInfo, BillingListener.PurchaseResult.FAILED);

            if (productInfo == null) {
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, null);
            } else if (!result) {
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null);
            }
        }
    }

    @Override
    public void consumeProduct(ConsumeOperation consumePurchaseOperation) {
        // Outside debug the consume is reported as successful without contacting the SDK. In debug
        // the stored count drops by one, for example from 3 to 2; at 0 the consume reports false
        // and nothing is written.
        if (debug) {
            String debugKey = PURCHASE_PREFIX + consumePurchaseOperation.getProductId();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int existingCount = sharedPreferences.getInt(debugKey, 0);
            if (existingCount > 0) {
                editor.putInt(debugKey, existingCount - 1);
                editor.commit();
                billingListener.onConsumeFinished(consumePurchaseOperation.getProductId(), true);
            } else {
                billingListener.onConsumeFinished(consumePurchaseOperation.getProductId(), false);
            }
        } else {
            billingListener.onConsumeFinished(consumePurchaseOperation.getProductId(), true);
        }
    }

    @Override
    public void updatePurchasesList() {
    }

    @Override
    public void updateProductsList() {
        Logger.log(this, "Products are stored locally when using Xiaomi services");
        // Both lists are non-null after construction, so this always reports success.
        if ((consumablesInfos == null) && (nonConsumablesInfos == null)) {
            billingListener.onProductsUpdateFinished(false);
        } else {
            billingListener.onProductsUpdateFinished(true);
        }
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Consumables come first, then non-consumables; adding at list.size() is the same as
        // appending.
        List<ProductInfo> list = new ArrayList<ProductInfo>();
        list.addAll(consumablesInfos);
        list.addAll(list.size(), nonConsumablesInfos);
        return list;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        Logger.log(this, "Retrieving product; productId=" + productId);
        // Consumables are searched before non-consumables, so the first match wins; a null
        // productId gives null.
        if ((consumablesInfos == null) && (nonConsumablesInfos == null))
            return null;

        if (productId == null) {
            return null;
        }

        ProductInfo product = findProductInList(productId, consumablesInfos);
        if (product == null) {
            product = findProductInList(productId, nonConsumablesInfos);
        }

        return product;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Only debug mode builds a list, with one entry per known product whose stored count is
        // above zero. Each entry has an empty order id and token, however large the count. Outside
        // debug the method returns null, not an empty list.
        if (debug) {
            List<PurchaseInfo> purchases = new LinkedList<PurchaseInfo>();
            for (ProductInfo product : getProductsList()) {
                String debugKey = PURCHASE_PREFIX + product.getSku();
                int existingCount = sharedPreferences.getInt(debugKey, 0);
                if (existingCount > 0) {
                    purchases.add(new PurchaseInfo(product.getSku(), "", ""));
                }
            }
            return purchases;
        } else {
            return null;
        }
    }

    private ProductInfo findProductInList(String productId,
                                          List<ProductInfo> skuDetails) {
        if ((skuDetails == null) && (skuDetails.size() == 0)) {
            return null;
        }

        for (int i = 0; i < skuDetails.size(); i++) {
            if (productId.equals(skuDetails.get(i).getSku())) {
                return skuDetails.get(i);
            }
        }

        return null;
    }

    private boolean isSubscription(String sku) {
        for (int i = 0; i < nonConsumablesInfos.size(); i++) {
            if (sku.equals(nonConsumablesInfos.get(i).getSku())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
    }

    @Override
    public void requestSubscription(String productId,
                                    Activity activity,
                                    String gameLocation,
                                    Map<String, String> customParams,
                                    String[] consentFlowEvents) {
    }

    @Override
    public void resetSubscriptionExpirations() {
    }

    @Override
    public void handleActivityResult(int requestCode,
                                     int resultCode,
                                     Intent data) {
    }

    @Override
    public void onDestroy() {
    }
}

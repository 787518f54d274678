/*
 * Wraps the in-app billing service binder. startSetup binds the service and reports whether in-app
 * billing API 3 is supported; purchase launches, inventory queries and consumes then use that
 * binder. A single asyncInProgress flag admits one operation at a time. Each launch, query and
 * consume sets the flag and throws IllegalStateException if it is already set, and only
 * flagEndAsync clears it, so callers must call flagEndAsync after each result before starting the
 * next operation. Purchase results come back through handleActivityResult, matched by request
 * code. Queries and consumes run on new threads and post their listener calls to the main thread.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the in-app billing service (API 3): setup, inventory queries, purchase flows and
 * consumption. Work runs on a background thread and listeners are called on the main thread.
 */
class IabHelper {
    /**
     * Zero is the service's OK code. The negative codes are produced by this helper for local
     * failures.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Inventory and consume listeners run on the main thread through mainHandler. Purchase
     * listeners run on the thread that calls the launch method or handleActivityResult.
     */
    interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context context;
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set by flagStartAsync and cleared only by flagEndAsync. No listener path in this class
     * clears it after success.
     */
    private boolean asyncInProgress;
    /**
     * The request code of the last launched purchase. handleActivityResult ignores results
     * carrying any other code.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the service binding does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * This only logs the setting; nothing else reads it.
     */
    void enableDebugLogging(boolean enable) {
        Logger.log(this, "Debug logging: %b", enable);
    }

    /**
     * The result arrives either at once, when binding fails, or later in onServiceConnected.
     */
    void startSetup(final OnIabSetupFinishedListener listener, Intent serviceIntent) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // 3 is the API version checked. Any non-zero response is reported as billing
                // unavailable.
                int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Billing unavailable"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // bindService returns false when no service matches the intent. Response 3 is then
        // reported immediately and no onServiceConnected follows.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device"));
        }
    }

    void dispose() {
        // Unbinds only once a binder has arrived, because service is set only in
        // onServiceConnected.
        if (serviceConnection != null && service != null) context.unbindService(serviceConnection);
        service = null;
        serviceConnection = null;
        // Clearing the listener makes later handleActivityResult calls return false.
        purchaseListener = null;
    }

    void flagEndAsync() {
        asyncInProgress = false;
    }

    /**
     * Throws instead of queuing the operation. Because this runs before any work, the caller's
     * listener is not called in that case.
     */
    private void flagStartAsync(String operation) {
        if (asyncInProgress) throw new IllegalStateException("Can't start " + operation + ": another operation is in progress");
        asyncInProgress = true;
    }

    void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, null, requestCode, listener);
    }

    void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, String[] oldSkus, OnIabPurchaseFinishedListener listener) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, oldSkus, requestCode, listener);
    }

    private void launchFlow(Activity activity, String sku, String itemType, String[] oldSkus, int requestCode, OnIabPurchaseFinishedListener listener) {
        flagStartAsync("launchPurchaseFlow");
        try {
            // Replacing subscriptions takes in-app billing API 5.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.length == 0
                    ? service.getBuyIntent(3, context.getPackageName(), sku, itemType, "")
                    : service.getBuyIntentToReplaceSkus(5, context.getPackageName(), Arrays.asList(oldSkus), sku, itemType, "");
            // Bundle.getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE reads
            // as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored only after a usable buy intent and before the intent starts, so
            // handleActivityResult can match this flow. The async flag stays set until the caller
            // clears it.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The result goes to the activity's onActivityResult, which must pass it to
            // handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception lands here and frees the flag. This includes a NullPointerException
            // from a service that is not connected yet, or a bundle without BUY_INTENT.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to launch purchase flow: " + e), null);
        }
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle results this helper did not start.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so a second result with the same code is
        // ignored.
        purchaseListener = null;
        // Missing data is reported as a bad response. Any non-OK result code that comes with data
        // is reported as a user cancel.
        if (data == null || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(data == null ? IABHELPER_BAD_RESPONSE : IABHELPER_USER_CANCELLED, "Purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A missing RESPONSE_CODE extra defaults to OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        } else if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
        } else {
            try {
                // The Purchase constructor parses purchaseData, and a parse failure falls to the
                // catch. An exception thrown by the listener also reaches the catch, and the
                // listener is then called a second time with a bad-response result.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchasingItemType, purchaseData, signature));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        }
        return true;
    }

    /**
     * In-app items are queried first, then subscriptions. An exception from either type discards
     * the whole inventory, and null is reported with the error.
     */
    void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                try {
                    // Purchases are read before details for each type, so querySkuDetails can
                    // include the owned skus.
                    for (String itemType : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        queryPurchases(inventory, itemType);
                        if (querySkuDetails) querySkuDetails(inventory, itemType, moreSkus);
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                    inventory = null;
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // Posted so the listener runs on the main thread, whichever result was produced.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    private void queryPurchases(Inventory inventory, String itemType) throws Exception {
        // A null continuation token asks for the first page, and only that page is read.
        Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, null);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are paired by index.
        for (int i = 0; i < data.size(); i++) {
            // Purchases whose signature does not match the app's key are left out.
            if (Security.verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                // The map is keyed by sku and shared by both item types, so a later entry with the
                // same sku replaces an earlier one.
                inventory.mPurchaseMap.put(purchase.getSku(), purchase);
            } else {
                Logger.warn(this, "Purchase signature verification failed: %s", data.get(i));
            }
        }
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws Exception {
        // The owned skus of this type are asked for too, so their purchases show in the inventory.
        ArrayList<String> skus = new ArrayList<String>();
        // The map also holds the other item type, so entries are filtered by type.
        for (Purchase purchase : inventory.mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) skus.add(purchase.getSku());
        }
        // Duplicates are kept. An owned sku that also appears in moreSkus is listed twice in the
        // request.
        if (moreSkus != null) skus.addAll(moreSkus);
        // Example: with no purchases of this type and moreSkus null, the list is empty and the
        // service call is skipped.
        if (skus.isEmpty()) return;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(itemType, json);
            inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
    }

    void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread; the posted listener call then carries the result to the
                // main thread.
                final IabResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabException {
        // The connection is checked before the flag is taken, so a disconnected helper throws
        // IabException and leaves the flag unchanged.
        if (service == null) throw new IabException(IABHELPER_UNKNOWN_ERROR, "Billing service not connected");
        flagStartAsync("consume");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another. results[i] belongs to purchases[i].
                for (Purchase purchase : purchases) results.add(consume(purchase));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        // The purchase token tells the service what to consume; the sku is only used in the
        // message.
        int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
        return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
    }

    private void runInBackground(Runnable runnable) {
        // Each operation starts a new thread; there is no pool or queue.
        new Thread(runnable).start();
    }
}

/*
 * Static bridge that Unity calls to set up one BillingManager for Google, Amazon, Xiaomi or Cafe
 * Bazaar and to drive it, while a nested listener relays the manager's callbacks back to Unity as
 * string messages. An Init method must run first: it stores the manager in the shared instance
 * field and creates the main-thread handler. Every other method dereferences instance without a
 * null check, and the buy, consume and update calls also need the handler. Those calls are posted
 * to the main looper; getters and setters run on the caller's thread. Compound data crossing to
 * Unity is joined with semicolons.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

public class BillingWrapper {

    /**
     * Null until an Init method succeeds; BillingActivity reads it to route activity results.
     */
    public static BillingManager instance;
    private static Handler handler;
    private static boolean debug;
    /**
     * Read by the payload builder each time the manager asks for a payload, so SetCustomPayload
     * can change it after Init; null if never set.
     */
    private static Map<String, String> customPayload;

    /**
     * Shared setup for every Init variant: stores the debug flag, creates the main-looper handler,
     * and wires analytics, the Unity listener and the payload builder before the store-specific
     * calls. AnalyticsWrapper.instance is passed as it is at this moment, so a later assignment to
     * that field is not seen by this builder.
     */
    private static BillingManager.Builder CreateBuilder(Activity activity, boolean debug) {
        BillingWrapper.debug = debug;
        handler = new Handler(Looper.getMainLooper());
        if (debug) {
            Logger.setEnabled(true);
        }
        return BillingManager.init(activity)
                .withAnalytics(AnalyticsWrapper.instance)
                .withListener(new UnityBillingListener())
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Once instance is set, further Init calls only log a warning and leave the first manager in
     * place.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }
        return true;
    }

    public static void Init(final Activity activity, String publicKey, String[] productIds, String[] subscriptionIds, boolean debug) {
        if (!Validate()) return;
        Logger.log(activity, "Initializing Google Billing");
        // Google takes the public key together with the subscription ids, while one-off products
        // go to withProducts; Arrays.asList throws NullPointerException if either array is null.
        instance = CreateBuilder(activity, debug).withGoogle(publicKey, Arrays.asList(subscriptionIds)).withProducts(Arrays.asList(productIds)).build();
    }

    public static void InitAmazon(final Activity activity, String[] productIds, String[] subscriptionIds, boolean debug) {
        if (!Validate()) return;
        Logger.log(activity, "Initializing Amazon Billing");
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(productIds)).build();
    }

    public static void InitWithXiaomi(final Activity activity, final String secret, final String id, String[] products, String[] subscription, boolean debug) {
        if (!Validate()) return;
        Logger.log(activity, "Initializing Xiaomi Billing");
        // Xiaomi products arrive as encoded strings and are decoded before building; a null array
        // becomes an empty list, and a malformed entry throws out of Init before instance is set.
        ProductInfo[] productInfos = DecodeProductsArray(products);
        ProductInfo[] subscriptionInfos = DecodeProductsArray(subscription);

        instance = CreateBuilder(activity, debug)
                .withXiaomi(secret, id, Arrays.asList(productInfos), Arrays.asList(subscriptionInfos))
                .build();
    }

    public static void InitWithCafeBazaar(final Activity activity, String publicKey, String[] productIds, String[] subscriptionIds, boolean debug) {
        if (!Validate()) return;
        Logger.log(activity, "Initializing Cafebazaar Billing");
        instance = CreateBuilder(activity, debug)
                .withCafeBazaar(publicKey, Arrays.asList(subscriptionIds))
                .withProducts(Arrays.asList(productIds))
                .build();
    }

    public static boolean IsAvailable() {
        // Throws NullPointerException if called before any Init.
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    /**
     * Only swaps the map reference; the anonymous payload builder reads it on each request.
     */
    public static void SetCustomPayload(Map<String, String> customPayload) {
        BillingWrapper.customPayload = customPayload;
    }

    public static void SetCustomPlayerId(final String customPlayerId) {
        // The id is captured in the provider and returned unchanged every time the manager asks
        // for it.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void BuyProduct(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams) {
        // The purchase starts later on the main thread, so this returns at once and the outcome
        // arrives through UnityBillingListener.onPurchaseFinished.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
            }
        };

        handler.post(r);
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams, final String[] subscriptionIdsToReplace) {
    	Log.d("Unity wrapper", "Calling buy subscription");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // subscriptionIdsToReplace is null when reached through the four-argument
                // overload.
                instance.requestSubscription(productId, activity, gameLocation, customTrackingParams, subscriptionIdsToReplace);
            }
        };

        handler.post(r);
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams) {
        // Forward the call to the more complete buy subscription with no subscriptions to replace
        BuySubscription(activity, productId, gameLocation, customTrackingParams, null);
    }

    public static void Consume(final String productId) {
        // Like the buy calls, consumption is posted to the main thread; its result comes back via
        // onConsumeFinished.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(productId);
            }
        };

        handler.post(r);
    }

    /**
     * Returns name;sku;price;currencyCode;microsPrice, e.g. "Gems;gems_100;0.99;USD;990000", or
     * null for an unknown id; fields are joined without escaping.
     */
    public static String GetProduct(String productId) {
        ProductInfo info = instance.getProduct(productId);
        if (info == null) {
            return null;
        } else {
            return info.getName() + ";" + info.getSku() + ";" + info.getPrice() + ";" + info.getCurrencyCode() + ";" + info.getMicrosPrice();
        }
    }

    /**
     * Returns sku;orderId;token;signature;originalJson, or null when there is no purchase for the
     * id; the JSON is last, so any semicolons inside it follow the four fixed fields.
     */
    public static String GetPurchase(String productId) {
        PurchaseInfo info = instance.getPurchase(productId);
        if (info == null) {
            return null;
        } else {
            return info.getSku() + ";" + info.getOrderId() + ";" + info.getToken() + ";" + info.getSignature() + ";" + info.getOriginalJson();
        }
    }

    public static void UpdateProducts() {
        // Refreshing products and purchases is posted to the main thread, and completion is
        // reported through onProductsUpdateFinished and onPurchasesUpdateFinished.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        };

        handler.post(r);
    }

    public static void UpdatePurchases() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        };

        handler.post(r);
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void logOnMiCenter() {
        instance.logOnMiCenter();
    }

    /**
     * Splits on semicolons and needs at least three fields: fields 1, 2 and 0 become the first,
     * second and fourth ProductInfo arguments, the rest are empty strings, and extra fields are
     * ignored. For example "x;y;z" gives arguments y, z, "", x, "", while "a;b" throws
     * ExceptionInInitializerError.
     */
    private static ProductInfo DecodeProductString(String p) {
        String[] data = p.split(";");

        if (data.length < 3) {
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }

        return new ProductInfo(data[1], data[2], "", data[0], "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] products) {
        if (products == null) {
            return new ProductInfo[0];
        }
        // The output keeps the input order, one ProductInfo per string.
        ProductInfo[] result = new ProductInfo[products.length];
        for (int i = 0; i < products.length; i++){
            result[i] = DecodeProductString(products[i]);
        }

        return result;
    }

    /**
     * Turns each BillingManager callback into a UnitySendMessage to the TFGBillingManagerBinding
     * object, using the callback name as the method name; booleans are sent as "true" or "false"
     * and compound data is joined with semicolons.
     */
    private static class UnityBillingListener implements BillingListener {
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        @Override
        public void onBillingStarted(boolean supportedByHelper) {
            Logger.log(this, "onBillingStarted; success=%b", supportedByHelper);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(supportedByHelper));
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s",
                    purchaseInfo, result);
            // Sends sku;orderId;token;isSubscription;subscriptionExpireTime;resultName, where the
            // last field is the result's enum constant name.
            UnityPlayer.UnitySendMessage(TARGET_CLASS,
                    "onPurchaseFinished",
                    purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.isSubscription() + ";" + purchaseInfo.getSubscriptionExpireTime() + ";" + result.name());
        }


        @Override
        public void onConsumeFinished(String productId, boolean success) {
            Logger.log(this, "onConsumeFinished; productId=%s, success=%b",
                    productId, success);
            // Sends productId;success, e.g. "gems_100;true".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", productId + ";" + success);
        }

        @Override
        public void onCancelProduct(String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Sends sku;orderId;token;expireTime, which leaves out the subscription flag and
            // result that onPurchaseFinished includes.
            UnityPlayer.UnitySendMessage(TARGET_CLASS,
                    "onSubscriptionExpirationUpdated",
                    purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";"
                            + purchaseInfo.getToken() + ";"
                            + purchaseInfo.getSubscriptionExpireTime());
        }

        @Override
        public void onException(Exception e) {
            // Exceptions are only logged; nothing is sent to Unity.
            Logger.warn(this, "onException", e);
        }
    }
}

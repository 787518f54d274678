/*
 * Implements the IBilling contract on top of the Play Billing client. It connects to the service,
 * loads product details, launches purchase and subscription flows, restores owned purchases, and
 * consumes or acknowledges them. Service calls go through executeServiceRequest, which runs work
 * on a single-thread executor once connected, or reconnects first and replays the setup load.
 * Fresh purchases arrive in purchaseUpdated and restores arrive in the query runnable; both feed
 * handlePurchasesUpdate, which keeps refund and cancel flags in preferences, sends whitelisted
 * products to the receipt verifier, and fills the purchase lists. A checkout price snapshot saved
 * before each launch is later attached to the PurchaseInfo built for the matching purchase, and
 * failed connections, product loads and inventory queries retry with delays doubling from 1 to 32
 * seconds.
 */
package com.syrenor.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingListener.PurchaseResult;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GoogleBillingV3 implements IBilling {
    /**
     * Preferences file that holds the per-product refund and cancel flags written by refund and
     * cancel. Keys are the product ID followed by "Refund" or "Cancel".
     */
    private static final String BILLING_PREFS = "com.syrenor.billing";
    /**
     * Upper bound, in seconds, for every retry delay. Each backoff counter doubles after a retry
     * and is clamped here, so repeated failures wait 1, 2, 4, 8, 16, 32, 32 seconds and so on.
     */
    private static final int MAX_BACKOFF_WAIT = 32;
    /**
     * Order ID reported in ConsumeInfo when a consume fails before any purchase record was found.
     */
    private static final String ORDER_ID_NOT_PROVIDED = "order_id_not_provided";
    /**
     * Purchase states compared with PurchaseCompat.getPurchaseState in handlePurchasesUpdate to
     * choose between recording, refund handling and cancel handling.
     */
    private static final int PURCHASED = 0;
    private static final int CANCELED = 1;
    private static final int REFUNDED = 2;

    /**
     * Checks receipts of whitelisted products and keeps the list of verified purchases that
     * isValid searches.
     */
    private final ReceiptVerifier validator;
    private final BillingAnalytics billingAnalytics;
    private final SharedPreferences sharedPreferences;

    /**
     * Set true only when billing setup reports OK, and set false when the service disconnects.
     * executeServiceRequest reads it to choose between running a request now and reconnecting
     * first.
     */
    private boolean mIsServiceConnected;
    /**
     * Product IDs sent in every details query, for both the subscription and the one-time product
     * type.
     */
    private List<String> productIds;

    /**
     * Runs the delayed retries for the connection, the product list and the purchase queries.
     */
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Purchase tokens already handed to a consume or acknowledge call. consumeAsync refuses a
     * token found here, so one purchase is not sent twice.
     */
    private Set<String> mTokensToBeConsumed = new HashSet<>();
    /**
     * Single-thread executor, so service requests run one at a time in submission order.
     */
    private ExecutorService mExecutor;
    private BillingClient mBillingClient;
    private static final int DEFAULT_BACKOFF_WAIT = 1;

    /**
     * Current retry delays in seconds, one per kind of retry. Each is reset to 1 on success or
     * when a fresh request starts.
     */
    private int currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
    private int currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
    private int currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;


    /**
     * Product ID of the most recent purchase or subscription request. purchaseUpdated uses it to
     * label non-OK results and to clear that product's checkout snapshot.
     */
    private String currentProductId = "";
    /**
     * Details keyed by product ID, looked up when building flow parameters for a request.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Custom parameters stored when a flow is launched and removed when analytics reports that
     * product's flow as completed.
     */
    private Map<String, Map<String, String>> customParamsByProductId;

    /**
     * Replaced by a new empty list at the start of each subscription details response and then
     * filled by addProductInfosV5. getProduct gates every purchase and subscription request on
     * this list.
     */
    private List<ProductInfo> productsInfos; //list of the available in-app items
    private List<PurchaseInfo> purchasedProducts;  //list of purchased items
    /**
     * Both this list and purchasedProducts are replaced with new empty lists on each successful
     * inventory query, then refilled by handlePurchasesUpdate.
     */
    private List<PurchaseCompat> purchasedItems;  //list of purchased items
    /**
     * Product IDs whose receipts go to the validator. When it is null, no product is validated and
     * every purchased record counts as valid.
     */
    private ArrayList<String> validatorSkuWhiteList;
    private BillingListener billingListener;
    private PayloadBuilder payloadBuilder;
    private String adId;
    /**
     * Currency of the last product whose price was read. It is attached to every PurchaseCompat
     * built from a Play purchase record.
     */
    private String currencyCode;
    /**
     * Stores the price shown at checkout for each product, so it can be tied to the purchase that
     * follows.
     */
    private final PurchasePriceSnapshots purchasePrices;

    /**
     * When true, resetSubscriptionExpirations rethrows failures instead of only logging them. The
     * flag is also passed to the verifier and to the subscription cache.
     */
    private boolean debug;

    /**
     * Rejects a null product list, CP or listener with IllegalArgumentException; the other
     * arguments are not checked here. Both executors are created before the billing client, so the
     * setup callback started by the final startServiceConnection call has mExecutor to run on.
     */
    public GoogleBillingV3(Context context,
                           List<String> productIds,
                           String cp,
                           BillingAnalytics billingAnalytics,
                           BillingListener listener,
                           ReceiptVerifierServer verifierServer,
                           List<String> skuWhiteList,
                           String publicKey,
                           String customPayloadKey,
                           String requiredExt,
                           CustomPlayerIdProvider customPlayerIdProvider,
                           boolean debug) {
        Logger.log(this, "Creating Google billing");

        if (productIds == null)
            throw new IllegalArgumentException("Products cannot be null!");

        if (cp == null)
            throw new IllegalArgumentException("CP cannot be null!");

        if (listener == null)
            throw new IllegalArgumentException("Listener cannot be null!");

        mExecutor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newScheduledThreadPool(1);

        this.debug = debug;

        this.productIds = productIds;
        productsInfos = new LinkedList<>();

        this.billingAnalytics = billingAnalytics;
        // The caller's listener is wrapped, and every callback in this class is sent through the
        // wrapper.
        this.billingListener = new InternalGoogleBillingListener(listener);
        // The whitelist is copied, so later changes to the caller's list do not change which
        // products are validated. A null whitelist stays null.
        this.validatorSkuWhiteList = skuWhiteList == null ? null : new ArrayList<>(skuWhiteList);
        this.customParamsByProductId = new HashMap<>();

        purchasedProducts = new LinkedList<>();
        purchasedItems = new LinkedList<>();

        sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);
        // Price snapshots live in their own preferences file, separate from the refund and cancel
        // flags.
        this.purchasePrices = new PurchasePriceSnapshots(
                context.getSharedPreferences("com.syrenor.billing.checkout_prices", Context.MODE_PRIVATE)
        );

        validator = new ReceiptVerifier(context, verifierServer, publicKey, customPayloadKey,
                requiredExt, customPlayerIdProvider, debug);

        // Initialises the shared subscription cache, which handlePurchasesUpdate, the validation
        // callbacks and shouldVerifySubscription read through getInstance.
        SubscriptionCache.Init(context, debug);

        // purchaseUpdated receives the result of every launched flow. Pending purchases are
        // enabled for one-time products.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdated)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .enableAutoServiceReconnection()
                .build();

        // Connects immediately. On OK, setupListener loads products and purchases without calling
        // the external update callbacks.
        startServiceConnection(setupListener);
    }

    /**
     * Reflects only the last setup or disconnect callback, so it is false until the first setup
     * completes.
     */
    @Override
    public boolean checkIfBillingIsAvailable() {
        return mIsServiceConnected;
    }

    /**
     * Request a purchase for a product. This will start a purchase flow for the given product. A
     * successful purchase will trigger onPurchasesUpdated.
     *
     * @param productId   Sku of a product to purchase
     * @see #requestPurchase(String, Activity, String, Map)
     */
    @Override
    public void requestPurchase(final String productId, final Activity activity) {
        // Delegates with no payload identifier and no custom parameters.
        requestPurchase(productId, activity, null, null);
    }

    /**
     * Request a purchase for a product. This will start a purchase flow for the given product. A
     * successful purchase will trigger onPurchasesUpdated.
     *
     * @param productId         - Sku of a product to purchase
     * @param payloadIdentifier Flexible identifier which you can use to track purchases
     * @param customParams      - Extra custom parameters to send for purchase callbacks
     */
    @Override
    public void requestPurchase(final String productId, final Activity activity, final String payloadIdentifier, final Map<String, String> customParams) {
        Logger.log(this, "Requesting purchase; productId=" + productId);

        final PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        try {

            // The product must already be in productsInfos. A request made before the first
            // product load finishes fails here with a ProductNotFound event and a FAILED result.
            if (productId == null || getProduct(productId) == null){
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, payloadIdentifier);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                return;
            }

            // Recorded before launching, so purchaseUpdated can name this product if the flow ends
            // in a cancel or an error.
            currentProductId = productId;

            // Flow parameters come from ProductDetails when areProductDetailsSupported reports OK,
            // and from SkuDetails otherwise.
            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);

                if (productDetails != null) {
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // A one-time product without an offer passes -1 as its price and a null
                    // currency to the snapshot store.
                    ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                    launchPurchaseWithPrice(
                            activity,
                            billingFlowParams,
                            productId,
                            offer == null ? -1L : offer.getPriceAmountMicros(),
                            offer == null ? null : offer.getPriceCurrencyCode()
                    );
                    // Custom parameters are stored only after launchPurchaseWithPrice returns. If
                    // it throws, the catch below reports the failure and nothing is stored.
                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, payloadIdentifier, customParams);
                }
            } else {
                SkuDetails skuDetails = mSkuDetailsMap.get(productId);
                // The SkuDetails path reads the map entry directly, and its price and currency
                // feed the snapshot.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                launchPurchaseWithPrice(
                        activity,
                        builder.build(),
                        productId,
                        skuDetails.getPriceAmountMicros(),
                        skuDetails.getPriceCurrencyCode()
                );
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, payloadIdentifier, customParams);
            }

        } catch (final Exception e) {
            Logger.warn(this, e);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Saves a price snapshot, launches the Play flow, and undoes the snapshot when the flow could
     * not be shown. Snapshot storage errors are only logged, so they never block the purchase.
     * cancel receives the previous snapshot so it can put back whatever was stored before this
     * attempt.
     */
    private void launchPurchaseWithPrice(
            Activity activity,
            BillingFlowParams billingFlowParams,
            String productId,
            long priceAmountMicros,
            String priceCurrencyCode
    ) {
        PurchasePriceSnapshots.Price previousCheckout = null;
        PurchasePriceSnapshots.Price checkout = null;
        try {
            // Read before startCheckout overwrites it, so a failed launch can restore the earlier
            // checkout.
            previousCheckout = purchasePrices.read(productId);
            checkout = purchasePrices.startCheckout(
                    productId,
                    priceAmountMicros,
                    priceCurrencyCode,
                    System.currentTimeMillis()
            );
            // A null result means no new checkout was recorded, so any leftover snapshot for this
            // product that is not tied to a purchase is cleared instead.
            if (checkout == null) {
                purchasePrices.cancelUnassociated(productId);
            }
        } catch (RuntimeException e) {
            Logger.warn(this, "无法保存 Google Play 支付价格快照");
        }

        int responseCode;
        try {
            BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            responseCode = result.getResponseCode();
        } catch (RuntimeException | Error e) {
            if (checkout != null) {
                try {
                    purchasePrices.cancel(productId, checkout, previousCheckout);
                } catch (RuntimeException cleanupError) {
                    Logger.warn(this, "无法清理未拉起支付的价格快照");
                }
            }
            throw e;
        }
        // A non-OK launch code rolls the snapshot back. An OK launch keeps it until
        // createPurchaseInfo associates it with a purchase or purchaseUpdated cancels it.
        if (responseCode != BillingResponseCode.OK && checkout != null) {
            try {
                purchasePrices.cancel(productId, checkout, previousCheckout);
            } catch (RuntimeException cleanupError) {
                Logger.warn(this, "无法清理未拉起支付的价格快照");
            }
        }
    }

    /**
     * Clears the unassociated snapshot for a product whose flow ended without a purchase. Null or
     * empty IDs are ignored, and storage errors are only logged because purchaseUpdated still has
     * to report the result.
     */
    private void cancelCheckout(String productId) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        try {
            purchasePrices.cancelUnassociated(productId);
        } catch (RuntimeException e) {
            Logger.warn(this, "无法清理已取消支付的价格快照");
        }
    }

    private void newPurchase(final Activity activity, final String skuId, final String skuType, final OnCallbackListener listener) {

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(skuType)
                        .build()
        );
        QueryProductDetailsParams queryProductDetailsParams  = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                if (productDetailsList == null) {
                    return;
                }

                for (int j = 0; j < productDetailsList.size(); j++) {
                    ProductDetails productDetails = productDetailsList.get(j);
                    String productId = productDetails.getProductId();

                    if (skuId.equals(productId)) {
                        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                        if (skuType.equals(BillingClient.ProductType.SUBS)) {
                            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );
                        } else {
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                            );
                        }

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        listener.onCallbackUpdate();
                    }
                }
            }
        });
    }

    /**
     * Returns the first held purchase whose SKU equals the ID, or null. It is synchronized with
     * the other methods that add to purchasedItems.
     */
    private synchronized PurchaseCompat getGooglePurchase(String productId) {
        for (PurchaseCompat purchase : purchasedItems) {
            if (purchase.getSku().equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Refreshes the inventory, then starts a consume flow for the SKU of each returned purchase.
     * Each flow reports its outcome through onConsumeFinished.
     */
    public void consumeAllPurchases() {
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(final int resultCode, final List<PurchaseCompat> purchases) {
                for (final PurchaseCompat purchase : purchases) {
                    handlePurchasesUpdate(resultCode, purchases, false);
                    String productId = purchase.mSku;
                    startConsumeFlow(productId);
                }
            }
        });
    }

    /**
     * Consumes product that was bought as IAB.TYPE_INAPP.
     *
     * This is an asynchronous call, and will report result using onConsumeFinished.
     *
     * @param operation Operation to be consumed
     */
    @Override
    public void consumeProduct(final ConsumeOperation operation) {
        final String productId = operation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        Logger.log(this, "Consuming product; productId=%s", productId);

        // A null or empty ID fails at once with the placeholder order ID, without contacting the
        // service.
        if (TextUtils.isEmpty(productId)) {
            Logger.warn(this, "Consuming product failed: empty product ID given");
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);
            billingListener.onConsumeFinished(consumeInfo, false);
            return;
        }

        // The inventory is reloaded first so purchasedItems holds current records. The lookup in
        // startConsumeFlow runs only after that query succeeds, because failed queries retry
        // instead of calling back.
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(final int resultCode, final List<PurchaseCompat> purchases) {
                handlePurchasesUpdate(resultCode, purchases, false);
                startConsumeFlow(productId);
            }
        });
    }

    /**
     * Consumes the held purchase for the product. When none is held, it reports failure with the
     * placeholder order ID, for example when the purchase was never restored or was already
     * consumed and removed.
     */
    private void startConsumeFlow(String productId) {
        final PurchaseCompat purchase = getGooglePurchase(productId);
        if (purchase != null) {
            consumeAsync(purchase);
        } else {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);
            billingListener.onConsumeFinished(consumeInfo, false);
        }
    }

    /**
     * Internal consume function. This will trigger asynchronous communication with Google billing
     * and consume a purchase. It will also report result of the consume to the listener.
     */
    private synchronized void consumeAsync(final PurchaseCompat purchase) {
        final String purchaseToken = purchase.getToken();
        final String productId = purchase.getSku();
        final String orderId = purchase.getOrderId();

        // A token already scheduled is refused with a failed result. Because the token is added
        // before the async call, a second request for the same purchase made while the first is in
        // flight is refused rather than sent again.
        if (mTokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
            billingListener.onConsumeFinished(consumeInfo, false);
            billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed");
            return;
        }

        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                int resultCode = result.getResponseCode();
                Logger.log(this, "onConsumeResponse resultCode: " + getBillingResponseString(resultCode));
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    // On success the purchase leaves both the raw list and the PurchaseInfo list,
                    // so a later consume of the same product finds nothing to consume.
                    purchasedItems.remove(purchase);
                    removePurchaseInfo(purchase);
                    billingAnalytics.onConsumeSucceeded(productId);
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, true);
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, false);
                }

            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Subscriptions are acknowledged instead of consumed
                if (purchase.isSubscription()){
                    com.android.billingclient.api.Purchase googlePurchase = purchase.getPurchase();
                    if (googlePurchase.isAcknowledged()){
                        return;
                    }

                    // acknowledging subscriptions
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(googlePurchase.getPurchaseToken())
                                    .build();

                    // A successful acknowledgement is reported like a consume: the purchase is
                    // dropped from both lists and onConsumeFinished receives true.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchasedItems.remove(purchase);
                                removePurchaseInfo(purchase);
                                billingAnalytics.onConsumeSucceeded(productId);
                                ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                billingListener.onConsumeFinished(consumeInfo, true);
                                Logger.log(this, "acknowledgePurchase " + productId + " OK");
                            } else {
                                billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                                ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                billingListener.onConsumeFinished(consumeInfo, false);
                                Logger.log(this, "acknowledgePurchase " + productId + " error:" + billingResult.getDebugMessage());
                            }
                        }
                    });
                } else {
                    // One-time products are consumed by token, and the result goes to
                    // onConsumeListener above.
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                }
            }
        });
    }

    @Override
    public void requestSubscription(final String productId, final Activity activity) {
        // Delegates with no payload identifier, custom parameters or upgrade SKUs.
        requestSubscription(productId, activity, null, null, null);
    }

    /**
     * Uses the same product gate and bookkeeping as requestPurchase. The flow uses the first
     * subscription offer of the product and its offer token.
     */
    @Override
    public void requestSubscription(final String productId, final Activity activity, final String payloadIdentifier, final Map<String, String> customParams, final String[] upgradeSkusVarargs) {
        Logger.log(this, "Requesting subscription; productId=" + productId);
        final PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        try {
            if (productId == null || getProduct(productId) == null){
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, payloadIdentifier);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                return;
            }
            currentProductId = productId;

            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);

                if (productDetails != null) {
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    // Always picks the first subscription offer returned for the product.
                    String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList);

                    // Update parameters are added only when at least one upgrade SKU is given.
                    if (upgradeSkusVarargs != null && upgradeSkusVarargs.length > 0) {
                        builder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(offerToken)
                                        .build()
                        );
                    }

                    BillingFlowParams billingFlowParams = builder.build();
                    // The snapshot price comes from the first pricing phase of the first offer,
                    // which is the same phase addProductInfosV5 shows as the product's price.
                    ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails()
                            .get(0)
                            .getPricingPhases()
                            .getPricingPhaseList()
                            .get(0);
                    launchPurchaseWithPrice(
                            activity,
                            billingFlowParams,
                            productId,
                            pricingPhase.getPriceAmountMicros(),
                            pricingPhase.getPriceCurrencyCode()
                    );
                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, payloadIdentifier, customParams);
                }
            } else {
                String oldSkuPurchaseToken = purchaseInfo.getToken();
                Logger.log(this, "Google billing launching purchase");

                SkuDetails skuDetails = mSkuDetailsMap.get(productId);
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                if (upgradeSkusVarargs != null && upgradeSkusVarargs.length > 0) {
                    builder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldSkuPurchaseToken)
                                    .build()
                    );
                }
                launchPurchaseWithPrice(
                        activity,
                        builder.build(),
                        productId,
                        skuDetails.getPriceAmountMicros(),
                        skuDetails.getPriceCurrencyCode()
                );
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, payloadIdentifier, customParams);
            }
        } catch (final Exception e) {
            Logger.warn(this, e);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Clears both the validator's stored subscriptions and the cached expiration times. With debug
     * set, failures surface as RuntimeException; otherwise they are only logged.
     */
    @Override
    public void resetSubscriptionExpirations() {
        try {
            validator.removeAllSubscriptions();
            SubscriptionCache.getInstance().resetSubscriptionExpirations();
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
    }


    /**
     * This public entry resets the backoff to 1 second and asks for onProductsUpdateFinished,
     * whereas the setup load passes false.
     */
    @Override
    public void updateProductsList() {
        Logger.log(this, "Updating product list");
        currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
        updateProductsList(true);
    }

    /**
     * Turns a response code into a label used only in log lines. Codes not listed map to the
     * default label.
     */
    private String getBillingResponseString(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "BillingResponse.FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "BillingResponse.SERVICE_DISCONNECTED";
            case BillingResponseCode.OK:
                return "BillingResponse.OK";
            case BillingResponseCode.USER_CANCELED:
                return "BillingResponse.USER_CANCELED";
            case 2:
                return "BillingResponse.SERVICE_TIMEOUT";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BillingResponse.BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "BillingResponse.ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "BillingResponse.DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "BillingResponse.ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "BillingResponse.ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "BillingResponse.ITEM_NOT_OWNED";
            case 12:
                return "BillingResponse.SERVICE_UNAVAILABLE";
            default:
                return "BillingResponse.UNKOWN";
        }
    }

    //First get subscription data, then get inapp data
    private void updateProductsList(final boolean withExternalListener) {
        if (areProductDetailsSupported()) {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIds, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    int resultCode = billingResult.getResponseCode();
                    // productsInfos is replaced at the start of each reload, so products from an
                    // earlier load are dropped. The details maps are not cleared and keep older
                    // entries.
                    productsInfos = new LinkedList<>();
                    Logger.log(this, "onProductDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));
                    // A failed subscription query is not retried on its own. Its products are
                    // simply missing unless the one-time query fails and triggers a full retry.
                    if (resultCode == BillingResponseCode.OK) {
                        addProductInfosV5(productDetailsList);
                    }

                    queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIds, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            int resultCode = billingResult.getResponseCode();
                            Logger.log(this, "onProductDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));

                            // Only the second, one-time query decides success. OK resets the
                            // backoff and notifies the external listener when asked; any other
                            // code schedules a retry of the whole two-step load.
                            if (resultCode == BillingResponseCode.OK) {
                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                addProductInfosV5(productDetailsList);
                                if (withExternalListener) {
                                    billingListener.onProductsUpdateFinished(true);
                                }
                            } else {
                                // The retry carries the same flag, so the external callback fires
                                // once the load finally succeeds. It never fires for a failed
                                // attempt.
                                retryUpdateProductsList(withExternalListener);
                            }
                        }
                    });
                }
            });
        } else {
            // Runs the same two-step load, subscriptions first and then one-time products, with
            // SkuDetails labels in the logs.
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIds, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    int resultCode = billingResult.getResponseCode();
                    productsInfos = new LinkedList<>();
                    Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));
                    if (resultCode == BillingResponseCode.OK) {
                        addProductInfosV5(productDetailsList);
                    }

                    queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIds, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            int resultCode = billingResult.getResponseCode();
                            Logger.log(this, "onSkuDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));

                            if (resultCode == BillingResponseCode.OK) {
                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                addProductInfosV5(productDetailsList);
                                if (withExternalListener) {
                                    billingListener.onProductsUpdateFinished(true);
                                }
                            } else {
                                retryUpdateProductsList(withExternalListener);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Schedules a full reload after the current delay, then doubles the delay up to 32 seconds.
     * With repeated failures the reloads come 1, 2, 4, 8, 16, 32, 32 seconds apart.
     */
    private void retryUpdateProductsList(final boolean withExternalListener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                updateProductsList(withExternalListener);
                currentUpdateProductsBackoff *= 2;
                currentUpdateProductsBackoff = Math.min(currentUpdateProductsBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentUpdateProductsBackoff, TimeUnit.SECONDS);
    }

    private void addProductInfos(List<SkuDetails> details) {
        for (SkuDetails d : details) {
            ProductInfo info = new ProductInfo(d.getSku(), d.getPrice(), Long.toString(d.getPriceAmountMicros()), d.getTitle(), d.getPriceCurrencyCode());
            productsInfos.add(info);
            if (!billingAnalytics.isCurrencySet()){
                billingAnalytics.setCurrency(d.getPriceCurrencyCode());
            }
            this.currencyCode = d.getPriceCurrencyCode();
            mSkuDetailsMap.put(d.getSku(), d);
        }
        Logger.log(this, "Adding %d products, totalling %d products", details.size(), productsInfos.size());
    }

    /**
     * Turns each ProductDetails into a ProductInfo and caches it by product ID. A subscription is
     * priced from the first pricing phase of its first offer and is left out of productsInfos when
     * any link in that chain is null or empty. A one-time product uses its one-time offer. The
     * first currency seen goes into analytics once, while currencyCode keeps the last one.
     */
    private void addProductInfosV5(List<ProductDetails> details) {
        for (ProductDetails productDetails : details) {

            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                    if (subscriptionOfferDetail != null) {
                        ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetail.getPricingPhases();
                        if (pricingPhases != null) {
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            if (pricingPhaseList != null && pricingPhaseList.size() > 0) {
                                ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                                if (pricingPhase != null) {
                                    // The micros amount is stored as a string, so a price of
                                    // 1990000 micros becomes "1990000".
                                    ProductInfo info = new ProductInfo(
                                            productDetails.getProductId(),
                                            pricingPhase.getFormattedPrice(),
                                            Long.toString(pricingPhase.getPriceAmountMicros()),
                                            productDetails.getTitle(),
                                            pricingPhase.getPriceCurrencyCode()
                                    );

                                    productsInfos.add(info);

                                    if (!billingAnalytics.isCurrencySet()) {
                                        billingAnalytics.setCurrency(pricingPhase.getPriceCurrencyCode());
                                    }

                                    this.currencyCode = pricingPhase.getPriceCurrencyCode();
                                }
                            }
                        }
                    }
                }
            } else {
                ProductInfo info = new ProductInfo(
                        productDetails.getProductId(),
                        productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        Long.toString(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()),
                        productDetails.getTitle(),
                        productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                );

                productsInfos.add(info);

                if (!billingAnalytics.isCurrencySet()) {
                    billingAnalytics.setCurrency(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                }

                this.currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }

            // Stored for every product, including subscriptions that produced no ProductInfo, so
            // requests can find their details by ID.
            mProductDetailsMap.put(productDetails.getProductId(), productDetails);
        }

        Logger.log(this, "Adding V5 %d products, totalling %d products", details.size(), productsInfos.size());
    }

    /**
     * Resets the retry delay and runs the inventory query with defaultQueryListener. This is the
     * only path that passes true, so it is the only one that sends the refund, cancel and update
     * callbacks to the external listener.
     */
    @Override
    public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        billingAnalytics.onRestorePurchasesRequested();
        currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
        queryPurchases(defaultQueryListener);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the live list. Because each reload replaces the list rather than clearing it, a
        // held reference goes stale after the next load.
        return productsInfos;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        Logger.log(this, "Retrieving product; productId=" + productId);
        // Linear scan that returns the first product whose SKU equals the ID, or null.
        for (ProductInfo p : productsInfos) {
            if (p.getSku().equals(productId))
                return p;
        }
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the live list, which each successful inventory query replaces with a new one.
        return purchasedProducts;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        Logger.log(this, "Getting purchase with id: " + productId);
        // Logs each SKU checked and returns the first exact match, or null.
        for (PurchaseInfo p : purchasedProducts) {
            Logger.log(this, "PurchaseCompat id: " + p.getSku());
            if (p.getSku().equals(productId))
                return p;
        }
        return null;
    }


    /**
     * Stops the verifier and closes the connection when the client is ready. The client is set to
     * null only in that case, and startServiceConnection and the query runnables return early once
     * it is null. Being synchronized, this cannot run while a query runnable holds the lock.
     */
    @Override
    public synchronized void onDestroy() {
        validator.stopVerifier();

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        // Releases the shared subscription cache that the constructor initialised.
        SubscriptionCache.destroy();
    }


    /**
     * Results of launched flows arrive through purchaseUpdated, so nothing is handled here.
     */
    @Override public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    }

    /***************************************************************************************************
     * Internals
     */
    // Default handler for queryPurchases() calls to updatePurchasesList()
    private OnQueryPurchasesListener defaultQueryListener = new OnQueryPurchasesListener() {
        // Passes true, so refunds, cancellations and onPurchasesUpdateFinished reach the external
        // listener.
        public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
            handlePurchasesUpdate(resultCode, purchases, true);
        }
    };

    /**
     * Runs the request on the single-thread executor when connected. Otherwise it resets the
     * connection backoff and reconnects; after a successful reconnect, the setup load runs first
     * (onBillingStarted plus a product and purchase refresh), and the request is queued behind it.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (mIsServiceConnected) {
            mExecutor.execute(runnable);
        } else {
            currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    setupListener.run();
                    mExecutor.execute(runnable);
                }
            });
        }
    }

    /**
     * Does nothing once onDestroy has cleared the client. On OK it marks the service connected,
     * resets the backoff and queues the success action. Any other result, or a later disconnect,
     * schedules another attempt with the same action, so the action runs again after every
     * reconnection.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (mBillingClient == null) return;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult httpBillingResult) {
                int resultCode = httpBillingResult.getResponseCode();
                Logger.log(this, "onBillingSetupFinished resultCode: " + getBillingResponseString(httpBillingResult.getResponseCode()));
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
                    if (executeOnSuccess != null) {
                        mExecutor.execute(executeOnSuccess);
                    }
                } else {
                    retryServiceConnection(executeOnSuccess);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                retryServiceConnection(executeOnSuccess);
            }
        });
    }

    /**
     * Waits the current delay and tries again, then doubles the delay up to 32 seconds.
     */
    private void retryServiceConnection(final Runnable executeOnSuccess) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startServiceConnection(executeOnSuccess);
                currentServiceConnectionBackoff *= 2;
                currentServiceConnectionBackoff = Math.min(currentServiceConnectionBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentServiceConnectionBackoff, TimeUnit.SECONDS);
    }

    /**
     * Builds one query entry per product ID, all with the given type, and forwards the client's
     * answer unchanged to the listener. It returns without calling the listener once onDestroy has
     * cleared the client.
     */
    private void queryProductDetailsAsync(String itemType, List<String> skuList, ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (mBillingClient == null) return;

                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String sku : skuList) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(sku)
                                        .setProductType(itemType)
                                        .build()
                        );
                    }
                    QueryProductDetailsParams queryProductDetailsParams  = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            listener.onProductDetailsResponse(billingResult, queryProductDetailsResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the client whether subscriptions are supported. Any non-OK code is logged as a warning
     * and treated as unsupported, which skips the subscription inventory query.
     */
    private boolean areSubscriptionsSupported(){
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int resultCode = billingResult.getResponseCode();
        Logger.log(this, "areSubscriptionsSupported resultCode: " + getBillingResponseString(resultCode));
        if (resultCode != BillingResponseCode.OK) {
            Logger.warn(GoogleBillingV3.this, "areSubscriptionsSupported() got an error response: " + resultCode);
        }
        return resultCode == BillingResponseCode.OK;
    }

    /**
     * Asks the client about the feature named by the string below and treats only OK as supported.
     * The answer chooses between ProductDetails and SkuDetails when a request is launched.
     */
    private boolean areProductDetailsSupported(){

        BillingResult billingResult = mBillingClient.isFeatureSupported("fff");
        int resultCode = billingResult.getResponseCode();
        Logger.log(this, "areProductDetailsSupported resultCode: " + getBillingResponseString(resultCode));
        if (resultCode != BillingResponseCode.OK) {
            Logger.warn(GoogleBillingV3.this, "areProductDetailsSupported() got an error response: " + resultCode);
        }
        return resultCode == BillingResponseCode.OK;
    }

    /**
     * Runs the two-step inventory query through executeServiceRequest, reconnecting first if
     * needed.
     */
    public void queryPurchases(OnQueryPurchasesListener listener) {
        executeServiceRequest(createQueryPurchasesRunnable(listener));
    }

    /**
     * Queries one-time purchases, then subscriptions when supported, and hands the merged list to
     * the listener with OK. A failed first query logs, reports a restore failure and schedules a
     * retry with backoff. The listener is never called for it, so a caller waiting on it hears
     * nothing until a retry succeeds.
     */
    private Runnable createQueryPurchasesRunnable(final OnQueryPurchasesListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                // Locks the billing instance, so the synchronized onDestroy cannot clear the
                // client between the null check and the query call.
                synchronized (GoogleBillingV3.this) {
                    if (mBillingClient == null) return;

                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            long queryPurchaseStartTime = System.currentTimeMillis();
                            List<PurchaseCompat> purchases = new LinkedList<>();

                            Logger.log(this, "Querying purchases elapsed time: " + (System.currentTimeMillis() - queryPurchaseStartTime) + "ms");

                            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                Logger.warn(GoogleBillingV3.this, "Billing client was null or result code (" + getBillingResponseString(billingResult.getResponseCode()) + ") was bad - quitting");
                                billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                                retryQueryPurchases(listener);
                                return;
                            }

                            // On success the backoff resets and both purchase lists are replaced
                            // by empty ones. handlePurchasesUpdate then refills them from this
                            // result.
                            currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
                            purchasedItems = new LinkedList<>();
                            purchasedProducts = new LinkedList<>();

                            for (Purchase record : list) {
                                // Each record is tagged with the inapp type and the currency of
                                // the last loaded product.
                                purchases.add(new PurchaseCompat("inapp", record, currencyCode));
                            }

                            // Subscriptions are queried inside the one-time callback, so the
                            // listener receives a single list with one-time purchases first and
                            // subscriptions after.
                            if (areSubscriptionsSupported()){
                                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build();

                                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        long queryPurchaseStartTimeSubs = System.currentTimeMillis();
                                        Logger.log(this, "Querying purchases_subs elapsed time: " + (System.currentTimeMillis() - queryPurchaseStartTimeSubs) + "ms");

                                        for (Purchase record : list) {
                                            purchases.add(new PurchaseCompat("subs", record, currencyCode));
                                        }
                                        Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");
                                        listener.onPurchasesUpdate(BillingResponseCode.OK, purchases);
                                    }
                                });
                            } else {
                                Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");
                                listener.onPurchasesUpdate(BillingResponseCode.OK, purchases);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Waits the current delay, queries again, then doubles the delay up to 32 seconds. With
     * repeated failures the attempts come 1, 2, 4, 8, 16, 32, 32 seconds apart.
     */
    private void retryQueryPurchases(final OnQueryPurchasesListener listener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                queryPurchases(listener);
                currentQueryPurchasesBackoff *= 2;
                currentQueryPurchasesBackoff = Math.min(MAX_BACKOFF_WAIT, currentQueryPurchasesBackoff);
            }
        }, currentQueryPurchasesBackoff, TimeUnit.SECONDS);
    }

    /**
     * Handles both fresh purchases and restores. For each non-null record it applies the cached
     * subscription expiry, acts on the purchase state, and records non-whitelisted products
     * directly. withExternalListener decides whether the refund, cancel and finished callbacks
     * reach the outside listener, and a non-OK code only reports failure.
     */
    private void handlePurchasesUpdate(final int resultCode, final List<PurchaseCompat> purchases, final boolean withExternalListener) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + getBillingResponseString(resultCode));

        if (resultCode == BillingResponseCode.OK) {
            // Reported for every OK update, including one caused by a fresh purchase in
            // purchaseUpdated.
            billingAnalytics.onRestorePurchasesSucceeded();
            List<PurchaseCompat> userPurchases = new ArrayList<>();

            for (PurchaseCompat p : purchases) {
                if (p != null && p.isSubscription()) {
                    // The cached expiry is set before any PurchaseInfo is built from the record,
                    // so the info carries it.
                    p.setSubscriptionExpireTime(SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(p.getSku()));
                }

                if (p != null) {
                    String productId = p.getSku();
                    int purchaseState = p.getPurchaseState();

                    switch (purchaseState) {
                        // A whitelisted record is recorded here only if the verifier already knows
                        // it. Otherwise isValid starts verification, and validatePurchase's
                        // callback adds the record later.
                        case PURCHASED:
                            if (isValid(p))
                                handlePurchaseInfo(p, productId);
                            break;
                        case REFUNDED:
                            // The flag reads true when never written, so a refund is reported only
                            // for a product that handlePurchaseInfo earlier marked false. For
                            // example, a bought product (flags false) later seen as REFUNDED fires
                            // onRefundProduct and both flags become true; the next restore in the
                            // same state does nothing.
                            if (!isRefunded(productId)) {
                                if (withExternalListener)
                                    billingListener.onRefundProduct(productId);
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                        case CANCELED:
                            // A cancellation uses the cancel flag the same way and also sets both
                            // flags.
                            if (!isCanceled(productId)) {
                                if (withExternalListener)
                                    billingListener.onCancelProduct(productId);
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                    }

                    // Non-whitelisted records are reported as a completed flow and added as a
                    // minimal PurchaseInfo on every OK update, whatever their state. The product's
                    // custom parameters are removed here, so they are reported at most once.
                    if (!isValidatable(p)) {
                        billingAnalytics.onPurchaseFlowCompleted(p.getSku(), p.getOrderId(), customParamsByProductId.remove(productId));
                        addPurchaseInfo(new PurchaseInfo(productId, p.getOrderId(), p.getToken()));
                    }
                }

            }

            if (withExternalListener)
                billingListener.onPurchasesUpdateFinished(true);
        } else {
            billingAnalytics.onRestorePurchasesFailed(resultCode, "failed");
            if (withExternalListener)
                billingListener.onPurchasesUpdateFinished(false);
        }
    }

    /**
     * Records a valid purchase in both lists and sets both flags to false. This arms the one-time
     * refund and cancel reports in handlePurchasesUpdate.
     */
    private void handlePurchaseInfo(PurchaseCompat p, String productId) {
        addPurchaseInfo(createPurchaseInfo(p));
        addPurchaseItems(p);
        refund(productId, false);
        cancel(productId, false);
    }

    /**
     * Skips a record already in the list, as judged by PurchaseCompat equality.
     */
    private synchronized void addPurchaseItems(PurchaseCompat p) {
        if (!purchasedItems.contains(p))
            purchasedItems.add(p);
    }

    /**
     * apply writes to disk in the background but updates memory at once, so isRefunded sees the
     * new value immediately.
     */
    private void refund(String productId, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Refund", value);
        editor.apply();
    }

    private void cancel(String productId, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", value);
        editor.apply();
    }

    /**
     * Missing keys read as true; handlePurchasesUpdate relies on this default.
     */
    private boolean isCanceled(String productId) {
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    private boolean isRefunded(String productId) {
        return sharedPreferences.getBoolean(productId + "Refund", true);
    }

    /**
     * A non-whitelisted record always counts as valid. A whitelisted one may first refresh its
     * subscription expiry, and is valid only if the verifier already lists a purchase with the
     * same ID. Otherwise verification starts and false is returned, leaving the outcome to
     * validatePurchase's callbacks.
     */
    private boolean isValid(PurchaseCompat record) {
        if (isValidatable(record)) {
            if (record.isSubscription()) {
                updateSubscriptionExpiration(record);
            }
            for (PurchaseCompat purchase : validator.getVerifiedPurchases()) {
                if (purchase.getId().equals(record.getId()))
                    return true;
            }
            validatePurchase(record);
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when a whitelist exists and contains the SKU.
     */
    private boolean isValidatable(PurchaseCompat purchase) {
        return validatorSkuWhiteList != null && validatorSkuWhiteList .contains(purchase.getSku());
    }

    /**
     * Builds the full PurchaseInfo, attaching the checkout price saved when the flow was launched.
     * Quantity is at least 1: it comes from the Play record when present, else from the "quantity"
     * field of the raw JSON, and is 1 when that field is missing or parsing fails. For example, a
     * raw quantity of 0 gives max(1, 0) = 1.
     */
    private PurchaseInfo createPurchaseInfo(PurchaseCompat purchase) {
        PurchasePriceSnapshots.Price checkout = null;
        try {
            // Matches the snapshot by SKU, purchase time and token. A storage failure is logged,
            // and the info is built without a snapshot.
            checkout = purchasePrices.associate(
                    purchase.getSku(),
                    purchase.getPurchaseTime(),
                    purchase.getToken()
            );
        } catch (RuntimeException e) {
            Logger.warn(this, "无法关联 Google Play 支付价格快照");
        }
        Purchase googlePurchase = purchase.getPurchase();
        int quantity = 1;
        if (googlePurchase != null) {
            quantity = Math.max(1, googlePurchase.getQuantity());
        } else {
            try {
                JSONObject rawPurchase = new JSONObject(purchase.getOriginalJson());
                quantity = Math.max(1, rawPurchase.optInt("quantity", 1));
            } catch (Exception ignored) {
            }
        }
        // Without a snapshot, the unit price is -1 and the currency comes from the purchase
        // record.
        PurchaseInfo info = new PurchaseInfo(
                purchase.getSku(),
                purchase.getOrderId(),
                purchase.getToken(),
                purchase.isSubscription(),
                purchase.getSubscriptionExpireTime(),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                checkout == null ? -1L : checkout.unitMicros,
                checkout == null ? purchase.getCurrencyCode() : checkout.currency,
                quantity
        );
        // Once copied into the info, the snapshot is dropped, so the same price is not attached to
        // another purchase.
        if (checkout != null) {
            purchasePrices.forgetAssociated(purchase.getSku(), checkout);
        }
        return info;
    }

    /**
     * Sends the receipt to the verifier. A valid receipt is added to both lists and reported as
     * SUCCESS with analytics, and a subscription whose verified expiry is later than the cached
     * one updates the cache and fires onSubscriptionExpirationUpdated. An invalid receipt reports
     * RECEIPT_INVALID without adding anything, and errors go to onException.
     */
    private void validatePurchase(PurchaseCompat p) {
        validator.verifyReceipt(p, new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat purchase) {
                PurchaseInfo info = createPurchaseInfo(purchase);
                addPurchaseInfo(info);
                addPurchaseItems(purchase);
                billingListener.onPurchaseFinished(info, PurchaseResult.SUCCESS);
                billingAnalytics.onReceiptValidationSucceeded(purchase.getSku(), purchase.getOrderId());
                // Removed here, so the parameters are reported with this completion only.
                Map<String, String> customParams = customParamsByProductId.remove(purchase.getSku());
                billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParams);

                if (purchase.isSubscription()) {
                    long updatedExpirationTime = purchase.getSubscriptionExpireTime();
                    long oldExpirationTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.getSku());
                    // Only a strictly later expiry counts. For example, with 1000 cached and 1000
                    // verified, neither the cache nor the listener is touched.
                    if (updatedExpirationTime > oldExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(purchase.getSku(), updatedExpirationTime);
                        billingListener.onSubscriptionExpirationUpdated(info);
                    }
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat purchase) {
                // The price snapshot is attached and then dropped here as well, even though the
                // receipt is rejected.
                PurchaseInfo info = createPurchaseInfo(purchase);
                billingListener.onPurchaseFinished(info, PurchaseResult.RECEIPT_INVALID);
                billingAnalytics.onReceiptValidationDenied(purchase.getSku(), purchase.getOrderId());
            }

            @Override
            public void onException(Exception e) {
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    /**
     * Skips an entry already present, as judged by PurchaseInfo equality.
     */
    private void addPurchaseInfo(PurchaseInfo purchase) {
        if (!purchasedProducts.contains(purchase))
            purchasedProducts.add(purchase);
    }

    /**
     * Removes the entry by building a PurchaseInfo from SKU, order ID and token; what counts as a
     * match depends on PurchaseInfo equality.
     */
    private void removePurchaseInfo(PurchaseCompat purchase) {
        PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
        purchasedProducts.remove(purchaseInfo);
    }

    /**
     * Re-verifies a subscription receipt, throttled by shouldVerifySubscription. A later expiry
     * updates the cache, adds the info and notifies the listener. Valid and invalid results both
     * record the verification time, while an error only reports the exception.
     */
    private void updateSubscriptionExpiration(PurchaseCompat record) {
        if (!shouldVerifySubscription(record.getSku(), record.getSubscriptionExpireTime()))
            return;

        validator.verifyReceipt(record, new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat validatedPurchase) {
                PurchaseInfo info = new PurchaseInfo(
                        validatedPurchase.getSku(),
                        validatedPurchase.getOrderId(),
                        validatedPurchase.getToken(),
                        validatedPurchase.isSubscription(),
                        validatedPurchase.getSubscriptionExpireTime()
                );

                if (validatedPurchase.isSubscription()) {
                    long updatedExpirationTime = validatedPurchase.getSubscriptionExpireTime();
                    long oldExpirationTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(validatedPurchase.getSku());
                    if (updatedExpirationTime > oldExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(validatedPurchase.getSku(), updatedExpirationTime);
                        addPurchaseInfo(info);
                        billingListener.onSubscriptionExpirationUpdated(info);
                    }
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(validatedPurchase.getSku());
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat invalidPurchase) {
                if (invalidPurchase.isSubscription()) {
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(invalidPurchase.getSku());
                }
            }

            @Override
            public void onException(Exception e) {
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    /**
     * Returns true when the cache was just reset, when no earlier check is stored for the product,
     * or on any error. Otherwise the wait is 4 hours while more than 2 days remain on the
     * subscription, and 1 hour after that. For example, a last check 3 hours ago with 5 days left
     * gives 3h > 4h, which is false, so no verification; with 1 day left the threshold is 1 hour,
     * so it verifies.
     */
    private boolean shouldVerifySubscription(final String productId, final long purchaseExpirationTime){
        try{
            // The payload builder set through setPayloadBuilder is passed in, and it stays null
            // until that setter is called.
            if (SubscriptionCache.getInstance().resetSubscriptionCacheIfNecessary(payloadBuilder)) return true;

            final long previousCacheTimestamp = SubscriptionCache.getInstance().getSubscriptionCache().optLong(productId);
            // optLong yields 0 for a missing product, so a product never checked is always
            // verified.
            if (previousCacheTimestamp == 0){
                return true;
            }

            long currentTime = System.currentTimeMillis();
            final long elapsedTimeSinceLastCheck = currentTime - previousCacheTimestamp;

            final long longInterval = TimeUnit.HOURS.toMillis(4);
            final long shortInterval = TimeUnit.HOURS.toMillis(1);

            long timeLeftOnPurchase = purchaseExpirationTime - currentTime;
            // Exactly 2 days left counts as near expiry and uses the 1-hour interval.
            boolean isPurchaseNotExpired = timeLeftOnPurchase > TimeUnit.DAYS.toMillis(2);

            return elapsedTimeSinceLastCheck > (isPurchaseNotExpired ? longInterval : shortInterval);
        }
        catch (Exception ex){
            Logger.warn(this, ex);
            return true;
        }
    }

    /**
     * Setup listener wrapper for billing service connection.
     * <ul>
     * <li>Triggers initial caching of products list
     * <li>Queries and caches previously owned items, and triggers refreshing listener
     * </ul>
     */
    private Runnable setupListener = new Runnable() {
        @Override
        public void run() {
            // Called with the connection state, which is true whenever this runs as the success
            // action of a connection.
            billingListener.onBillingStarted(mIsServiceConnected);
            if (mIsServiceConnected) {
                // Both loads pass false, so the automatic load sends no external update callbacks.
                updateProductsList(false);
                queryPurchases(new OnQueryPurchasesListener() {
                    @Override
                    public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                        handlePurchasesUpdate(resultCode, purchases, false);
                    }
                });
            }

        }
    };

    /**
     * Listener for Google billing purchase updates
     */
    private final PurchasesUpdatedListener purchaseUpdated = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            int resultCode = billingResult.getResponseCode();
            final List<PurchaseCompat> purchases = new LinkedList<>();
            // Non-OK results are labelled with currentProductId, the last requested product,
            // because the purchase list is not read on those paths.
            PurchaseInfo info = new PurchaseInfo(currentProductId, null, null);

            Logger.log(this, "onPurchasesUpdated resultCode: " + getBillingResponseString(resultCode));

            if (resultCode == BillingResponseCode.OK) {
                if (list != null) {
                    for (final Purchase p : list) {
                        purchases.add(new PurchaseCompat(p, currencyCode));
                        // Analytics records the first product ID of each purchase.
                        billingAnalytics.onPurchaseSucceeded(p.getProducts().get(0), p.getOrderId(), p.getPurchaseTime(), "purchased");
                    }
                }

                // Purchases then get the same handling as a restore, with external callbacks off.
                // onPurchaseFinished with SUCCESS is called only from validatePurchase's
                // valid-receipt path.
                handlePurchasesUpdate(resultCode, purchases, false);
            } else if (resultCode == BillingResponseCode.USER_CANCELED) {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                // Each non-OK outcome clears the unassociated checkout snapshot, since no purchase
                // will claim it.
                cancelCheckout(currentProductId);
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId);
                billingListener.onPurchaseFinished(info, PurchaseResult.USER_CANCELED);
            } else if (resultCode == BillingResponseCode.ITEM_UNAVAILABLE) {
                cancelCheckout(currentProductId);
                Logger.log(this, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
                billingListener.onPurchaseFinished(info, PurchaseResult.SKU_INVALID);
            } else if (resultCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                cancelCheckout(currentProductId);
                billingListener.onPurchaseFinished(info, PurchaseResult.PRODUCT_ALREADY_OWNED);
            } else {
                cancelCheckout(currentProductId);
                billingListener.onPurchaseFinished(info, PurchaseResult.FAILED);
            }
        }
    };

    /**
     * Shared with the validator and kept for the subscription cache reset check in
     * shouldVerifySubscription.
     */
    public void setPayloadBuilder(PayloadBuilder payloadBuilder){
        validator.setPayloadBuilder(payloadBuilder);
        this.payloadBuilder = payloadBuilder;
    }

    /**
     * Forwards only to the validator; nothing is kept here.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider){
        validator.setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    /**
     * Stored here and forwarded to the validator.
     */
    public void setAdId(String adId){
        this.adId = adId;
        validator.setAdId(adId);
    }

    /***************************************************************************************************
     * Inner classes
     */
    interface OnQueryPurchasesListener {
        /**
         * Receives the result of an inventory query. It is called only with OK and the merged
         * list, since failed queries retry instead.
         */
        void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases);
    }

    interface OnCallbackListener {
        void onCallbackUpdate();
    }
}

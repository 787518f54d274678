/*
 * Implements IBilling over an IabHelper connection to the Play Store billing service, covering
 * setup, product queries, purchase and subscription flows, consumes and restore of owned
 * purchases. One operationInProgress flag lets only one async helper call run at a time: each
 * entry point checks and sets it, and each listener clears it, calls flagEndAsync and then calls
 * processQueue to start the next queued consume. Results go both to the wrapped BillingListener
 * and to BillingAnalytics. For whitelisted SKUs, a ReceiptVerifier must accept the receipt before
 * success is reported. SharedPreferences keep per-SKU cancel and refund flags, cached subscription
 * expiration times and last-verification timestamps. Callers must wait for onBillingStarted and
 * forward activity results to handleActivityResult.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.RequestInfo;
import com.eldatec.libs.billing.internal.BillingOperation;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling implements IBilling{

	/**
	 * Preference key for a JSON object that maps each SKU to its cached subscription expiration
	 * time in milliseconds; written only by cacheSubscriptionExpirationTime and
	 * resetSubscriptionExpirations.
	 */
	private static final String SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset";
	/**
	 * Preference key for the int hash of the last payload map; a change in that hash clears the
	 * verification timestamps.
	 */
	private static final String SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp";
	/**
	 * Preference key for a JSON object that maps each SKU to the wall-clock time of its last
	 * subscription receipt check.
	 */
	private static final String SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt";
	/**
	 * Name of the private SharedPreferences file that holds every key written by this class,
	 * including the per-SKU cancel and refund flags.
	 */
	private static final String BILLING_PREFS = "com.topfreegames.billing";
	private final IabHelper iabHelper;
    /**
     * Analytics sink; the constructor does not null-check it, yet almost every path calls it
     * unconditionally.
     */
    private final BillingAnalytics billingAnalytics;

	private final BillingListener billingListener;
	/**
	 * SKU of the most recent purchase, subscription or consume request; callbacks fall back to it
	 * when they have no Purchase to read a SKU from.
	 */
	private String currentProductId = "";
    /**
     * Set when a purchase or subscription flow is launched, and read only when the purchase
     * callback arrives without a Purchase; it is cleared after that one use.
     */
    private RequestInfo lastRequestInfo;

    /**
     * Library-facing list of owned purchases; a restore replaces it wholesale, while
     * addPurchaseInfo and removePurchaseInfo edit it in place, and getPurchases returns it
     * directly.
     */
    private List<PurchaseInfo> purchasedProducts = new ArrayList<PurchaseInfo>();

    /**
     * FIFO of deferred operations; processQueue is the only reader and accepts ConsumeOperation
     * entries only.
     */
    private final Queue<BillingOperation> operations;
	/**
	 * True from the launch of an async helper call until its listener runs; while it is set,
	 * product updates, purchases and restores are refused, and queued consumes wait.
	 */
	private boolean operationInProgress;
	/**
	 * Stays false until the setup listener receives a successful result, so every request made
	 * before that point is refused.
	 */
	private boolean isSetUp;
	/**
	 * Shared inventory step used by every query listener: it rebuilds productsInfos from each SKU
	 * in the inventory's map and replaces purchasedItems with all purchases. It neither clears the
	 * busy flag nor notifies anyone, and a null inventory leaves both lists unchanged.
	 */
	private IabHelper.QueryInventoryFinishedListener baseUpdateProductsListener = new IabHelper.QueryInventoryFinishedListener(){

		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			if (inventory == null){
				Logger.warn(GoogleBilling.this, "Can't update products: no inventory");
				return;
			}
			// A new list is assigned rather than the old one being cleared, so a list returned
			// earlier by getProductsList keeps its previous contents.
			productsInfos = new ArrayList<ProductInfo>();
			final List<String> prodIds = new ArrayList<String>(inventory.mSkuMap.keySet());
			purchasedItems = inventory.getAllPurchases();
			for (final String id: prodIds){
				final SkuDetails skuDetails = inventory.getSkuDetails(id);
				productsInfos.add(new ProductInfo(id, skuDetails.getPrice(),
                        skuDetails.getMicrosPrice(), skuDetails.getTitle(), skuDetails.getCurrencyCode()));
                // The analytics currency is taken from the first SKU detail seen once no currency
                // is set yet; later SKUs never overwrite it.
                if(!billingAnalytics.isCurrencySet()){
                    billingAnalytics.setCurrency(skuDetails.getCurrencyCode());
                }
			}
			Logger.log(GoogleBilling.this, "Product update finished; inventory=%s", inventory);
		}
	};
    
	/**
	 * Completion of updateProductsList; it clears the busy state before delegating so that
	 * processQueue at the end can start a queued consume.
	 */
	private IabHelper.QueryInventoryFinishedListener updateProductListener = new IabHelper.QueryInventoryFinishedListener(){

		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			operationInProgress = false;
			iabHelper.flagEndAsync();
			
			baseUpdateProductsListener.onQueryInventoryFinished(result, inventory);
            
            // A null result still updates nothing and does not notify the listener, but the queue
            // is drained regardless.
            if(result != null){
			    billingListener.onProductsUpdateFinished(result.isSuccess());
            }
			processQueue();
		}
	};
	/**
	 * ProductInfo for each SKU returned by the last query; it starts empty, so getProduct returns
	 * null and every purchase is refused until updateProductsList has completed.
	 */
	private List<ProductInfo> productsInfos;
	/**
	 * SKUs passed to every inventory query; the list given to the constructor is stored as given.
	 */
	private final List<String> productIds;

	/**
	 * Consume completion. On success it drops the purchase from the verifier's verified set
	 * (whitelisted SKUs only) and from purchasedProducts, matched by both order id and SKU. If the
	 * purchase or result is null, failure is reported under currentProductId.
	 */
	private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener(){

		@Override
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			Logger.log(GoogleBilling.this, "Product consumed: %s", purchase);
			operationInProgress = false;
			iabHelper.flagEndAsync();

			if (purchase != null && result != null){
				if (result.isSuccess()){
					if (validator != null && validatorSkuWhiteList != null && validatorSkuWhiteList.contains(purchase.getSku())){
						validator.removeVerifiedPurchase(purchase);
					}
                    removePurchaseInfo(purchase.getOrderId(), purchase.getSku());
                    billingAnalytics.onConsumeSucceeded(purchase.getSku());
				} else {
                    billingAnalytics.onConsumeFailed(purchase.getSku(), result.getMessage());
                }
				billingListener.onConsumeFinished(purchase.getSku(), result.isSuccess());
			} else {
                billingAnalytics.onConsumeFailed(currentProductId, "Invalid purchase or result");
				billingListener.onConsumeFinished(currentProductId, false);
			}
			processQueue();
		}
	};

	/**
	 * Raw Purchase objects from the last inventory query, with successful flow purchases appended;
	 * consumes look up their Purchase here.
	 */
	private List<Purchase> purchasedItems;

	private ReceiptVerifier validator;

	/**
	 * Copy of the SKUs whose receipts go through the verifier; null means no SKU is verified.
	 */
	private List<String> validatorSkuWhiteList;
	
	/**
	 * Custom params stored when a flow is launched; each entry is removed when handed to
	 * onPurchaseFlowCompleted, so later flows for the same SKU do not reuse it.
	 */
	private Map<String, Map<String, String>> customParamsByProductId;

	/**
	 * One listener serves both purchase and subscription flows; iabHelper calls it once
	 * handleActivityResult passes the activity result on.
	 */
	private IabHelper.OnIabPurchaseFinishedListener requestPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener(){

		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
			Logger.log(GoogleBilling.this, "Purchase finished: info=%s, result=%s", info, result);
			operationInProgress = false;
			iabHelper.flagEndAsync();
			
			// With no result, nothing is reported and the queue is not drained; the busy flags
			// were already cleared above.
			if (result == null){
				return;
			}
			
			String productId = "undefined";
            String purchasestate = "?";
			if (info != null){
				productId = info.getSku();
				if (result.isSuccess()){
					// A successful purchase resets the stored cancel and refund flags to false, so
					// a later restore that reports state 1 or 2 for this SKU is treated as new and
					// raises onCancelProduct or onRefundProduct.
					cancel(productId, false);
					refund(productId, false);
					if (purchasedItems == null){
						purchasedItems = new ArrayList<Purchase>();
					}
					// Appending the Purchase lets an immediately following consume find it without
					// another inventory query.
					purchasedItems.add(info);
				}
 
				// The state label is used only for the analytics call; any value outside 0 to 2
				// leaves "?".
				switch (info.getPurchaseState()) {
				case 0:
					purchasestate = "purchased";
					break;
				case 1:
					purchasestate = "canceled";
					break;
				case 2:
					purchasestate = "refunded";
					break;
				}
				
			} else {
                // Without a Purchase, the SKU for analytics comes from the last request, and
                // lastRequestInfo is cleared so it is used once.
                if (lastRequestInfo != null) {
                    productId = lastRequestInfo.getProductId();
                    lastRequestInfo = null;
                }
            }

            // Any response not listed here stays FAILED; for example, a response of 4 gives
            // SKU_INVALID and the helper's user-cancel code gives USER_CANCELED.
            PurchaseResult purchaseResult = PurchaseResult.FAILED;
			switch (result.getResponse()){
				case IabHelper.BILLING_RESPONSE_RESULT_OK:
					purchaseResult = PurchaseResult.SUCCESS;
					break;
				case 4:
					purchaseResult = PurchaseResult.SKU_INVALID;
					break;
				case IabHelper.IABHELPER_USER_CANCELLED:
					purchaseResult = PurchaseResult.USER_CANCELED;
					break;
				case 7: // item already owned
					purchaseResult = PurchaseResult.PRODUCT_ALREADY_OWNED;
					break;
			}

            // Analytics branches on result.isSuccess and the raw response, independently of the
            // PurchaseResult mapping above.
            if(result.isSuccess()){
                billingAnalytics.onPurchaseSucceeded(productId, info.mOrderId, info.mPurchaseTime, purchasestate);
            } else if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                billingAnalytics.onPurchaseFailed_UserCanceled(productId);
            } else {
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, result.getResponse(), result.getMessage());
            }

			if (purchaseResult.equals(PurchaseResult.SUCCESS)) {
				final String finalProdId = productId;
				// Whitelisted SKUs are verified asynchronously, and the listener hears SUCCESS
				// only from onValidReceipt; other SKUs are reported at once below.
				if (validatorSkuWhiteList != null && validatorSkuWhiteList.contains(productId)) {
					validator.verifyReceipt(info, new ReceiptVerifier.ReceiptValidatorListener(){
						
						@Override
						public void onValidReceipt(final Purchase info) {
                            billingAnalytics.onReceiptValidationSucceeded(info.getSku(), info.getOrderId());
                            billingAnalytics.onPurchaseFlowCompleted(info.getSku(), info.getOrderId(), customParamsByProductId.remove(info.getSku()));
							PurchaseInfo purchaseInfo = new PurchaseInfo(finalProdId, info.getOrderId(), info.getToken(),
									info.isSubscription(), info.getSubscriptionExpireTime(), info.getSignature(), info.getOriginalJson());
							addPurchaseInfo(purchaseInfo);
							billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);

							// The cached expiration only moves forward: with 1000 cached, a
							// receipt expiring at 2000 is stored and announced, while one expiring
							// at 500 is ignored.
							if (info.isSubscription()){
								final long cachedExp = getCachedSubscriptionExpirationTime(finalProdId);
								if (info.getSubscriptionExpireTime() > cachedExp){
									cacheSubscriptionExpirationTime(finalProdId, info.getSubscriptionExpireTime());
									billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
								}
							}
							// A silent restore follows so that purchasedProducts and
							// purchasedItems match the store's inventory.
							refreshInternalPurchasesCache();
						}
						
						@Override
						public void onInvalidReceipt(final Purchase info) {
                            final PurchaseInfo purchaseInfo = new PurchaseInfo(finalProdId, info.getOrderId(), info.getToken(),
									info.isSubscription(), info.getSubscriptionExpireTime());
							billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.RECEIPT_INVALID);
                            billingAnalytics.onReceiptValidationDenied(info.getSku(), info.getOrderId());
							refreshInternalPurchasesCache();
						}
						
						@Override
						public void onException(final Exception e) {
                            // On a verification error no PurchaseInfo is reported; the listener
                            // only receives the exception.
                            billingAnalytics.onReceiptValidationFailed(e.getMessage());
							billingListener.onException(e);
						}
					});
				} else {
                    // Unverified SKUs are reported with only the order id and token, without
                    // subscription data or signature.
                    billingAnalytics.onPurchaseFlowCompleted(info.getSku(), info.getOrderId(), customParamsByProductId.remove(productId));
					PurchaseInfo purchaseInfo = new PurchaseInfo(productId, info.getOrderId(), info.getToken());
					addPurchaseInfo(purchaseInfo);
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
					refreshInternalPurchasesCache();
				}

			} else {
                // Failures are reported under currentProductId, not the productId derived above.
                PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
				billingListener.onPurchaseFinished(purchaseInfo, purchaseResult);
			}

			processQueue();
		}
	};

    /**
     * Setup completion: isSetUp takes the result's success. Only on success is the queue drained.
     * A null result leaves the busy flags and isSetUp untouched.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(final IabResult result) {
            Logger.log(GoogleBilling.this, "Setup finished: %s", result);
            if (result != null){
                isSetUp = result.isSuccess();
                operationInProgress = false;
                iabHelper.flagEndAsync();
                billingListener.onBillingStarted(result.isSuccess());
                if (isSetUp){
                    processQueue(true);
                }
            }
        }
    };

    /**
     * Main-looper handler used by refreshInternalPurchasesCache to hop threads and to schedule its
     * retries.
     */
    private final Handler mainHandler;
	private final SharedPreferences sharedPreferences;
	/**
	 * Debug mode also makes cache write failures throw and is required by consumeAllPurchases.
	 */
	private final boolean debug;
	/**
	 * Builds the restore listener. With notifyExternalListener true (updatePurchasesList), cancel,
	 * refund and completion callbacks reach the listener. With false (silent refreshes), those
	 * callbacks are suppressed, but the persisted cancel and refund flags still change.
	 */
	private IabHelper.QueryInventoryFinishedListener createRestoreListener(final boolean notifyExternalListener){
		return new IabHelper.QueryInventoryFinishedListener(){

			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                Logger.log(GoogleBilling.this, "Restoring inventory: inventory=%s, result=%s", inventory, result);
				// The shared inventory step runs before the busy flags are cleared, so
				// purchasedItems is already updated when a queued consume starts.
				baseUpdateProductsListener.onQueryInventoryFinished(result, inventory);
				operationInProgress = false;
				iabHelper.flagEndAsync();

                // A null result returns before notifying the listener or draining the queue.
                if(result == null){
                    billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                    return;
                } else if(result.isSuccess()){
                    billingAnalytics.onRestorePurchasesSucceeded();
                } else {
                    billingAnalytics.onRestorePurchasesFailed(result.getResponse(), result.getMessage());
                }

				if(inventory == null){
					if(notifyExternalListener){
						billingListener.onPurchasesUpdateFinished(false);
					}
					return;
				}

                // A local list is filled and swapped in at the end, so getPurchases never returns
                // a half-built list.
                final List<PurchaseInfo> purchasedProducts = new ArrayList<PurchaseInfo>();

				final List<String> prodIds = new ArrayList<String>(inventory.mSkuMap.keySet());
				// Only SKUs present in the inventory's SKU map are examined; a purchase is looked
				// up for each of them.
				for (int i = 0; i < prodIds.size(); i++) {
					final Purchase purchase = inventory.getPurchase(prodIds.get(i));
					// The subscription expiration is overwritten with the cached value, which is 0
					// when none is stored, before validation runs.
					if(purchase != null && purchase.isSubscription()){
						purchase.setSubscriptionExpireTime(getCachedSubscriptionExpirationTime(purchase.getSku()));
					}
					// isValid may start an asynchronous verification and return false; such a
					// purchase is left out of this list and reported later through
					// validatePurchase's callbacks.
					if (purchase != null && isValid(purchase)) {
                        
						final String prodId = purchase.getSku();
						// State 0 records the purchase and resets both flags to false. States 1
						// and 2 are reported once, after which both flags are set to true. Because
						// a missing flag reads as true, a cancel or refund is reported only for
						// SKUs whose flags were earlier reset by a purchase or a state-0 restore.
						switch (purchase.getPurchaseState()) {
						case 0:
                            purchasedProducts.add(new PurchaseInfo(prodId, purchase.mOrderId, purchase.mToken,
									purchase.isSubscription(), purchase.getSubscriptionExpireTime()));
							refund(prodId, false);
							cancel(prodId, false);
							break;
						case 1:
							if(!isCanceled(prodId)){
								if(notifyExternalListener){
									billingListener.onCancelProduct(prodId);
								}
								refund(prodId, true);
								cancel(prodId, true);
							}
							break;
						case 2:
							if(!isRefunded(prodId)){
								if(notifyExternalListener){
									billingListener.onRefundProduct(prodId);
								}
								refund(prodId, true);
								cancel(prodId, true);
							}
							break;
						}
					}
				}

                GoogleBilling.this.purchasedProducts = purchasedProducts;

				if(notifyExternalListener){
                    billingListener.onPurchasesUpdateFinished(result.isSuccess());
                }

				// The queue is drained for silent and external restores alike.
				processQueue(true);
			}
		};
	}

	/**
	 * Instantiates a new GoogleBilling.
	 * @param applicationContext
	 *            android application context.
	 * @param products
	 *            product ids.
	 * @param cpId
	 *            CP id passed to the IAB helper.
	 * @param billingListener
	 *            listener for this {@link GoogleBilling} object.
     * @param server
     *            receipt verification server.
     * @param skuWhiteList
     *            subset of skus whose receipts are verified (null to verify none).
     * @param debug
	 *            debug mode.
	 */
    public GoogleBilling(final Context applicationContext, final List<String> products, final String cpId,
            final BillingAnalytics billingAnalytics, final BillingListener billingListener, ReceiptVerifierServer server, List<String> skuWhiteList,
            String playerId, CustomPlayerIdProvider customPlayerIdProvider, final boolean debug) {
        // Throws IllegalArgumentException for null products, cpId or listener; products is kept by
        // reference, not copied.
        Logger.log(this, "Creating Google billing");
        if( products == null ){
            throw new IllegalArgumentException("Products cannot be null!");
        }
        if( cpId == null ){
            throw new IllegalArgumentException("CP cannot be null!");
        }
        if( billingListener == null ){
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        operations = new LinkedList<BillingOperation>();
        productIds = products;

        productsInfos = new ArrayList<ProductInfo>();
        this.billingAnalytics = billingAnalytics;
		// Every internal path reports through this wrapper, never through the listener passed in.
		this.billingListener = new InternalGoogleBillingListener(billingListener);
        iabHelper = new IabHelper(applicationContext, cpId);
		// Setup starts before the remaining fields are assigned; its result arrives through
		// setupListener, and until then isSetUp stays false.
		iabHelper.startSetup(setupListener, initBuyIntent());
		iabHelper.enableDebugLogging(debug);
        this.validatorSkuWhiteList = skuWhiteList == null ? null : new ArrayList<String>(skuWhiteList);
		this.customParamsByProductId = new HashMap<String, Map<String, String>>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sharedPreferences = applicationContext.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);
		this.debug = debug;
		this.validator = new ReceiptVerifier(applicationContext, server, playerId, customPlayerIdProvider, debug);
	}

	/**
	 * Builds the bind intent for the in-app billing service; setPackage limits the binding to the
	 * Play Store package.
	 */
	public Intent initBuyIntent() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		return serviceIntent;
	}

	private void processQueue(){
		processQueue(false);
	}
	/**
	 * Starts at most one operation per call; the next one starts when that operation's listener
	 * calls processQueue again. A non-consume entry throws IllegalStateException.
	 */
	private void processQueue(final boolean forceProcess){
		if(operations.isEmpty()){
			return;
		}

		if(operationInProgress){
			Logger.log(this, "Cannot process queue: operation already in progress");
			return;
		}

		final BillingOperation op = operations.poll();
		Logger.log(this, "Processing queue operation: %s", op);

		if(op instanceof ConsumeOperation) {
			consumeProductNow(((ConsumeOperation)op).getProductId());
		} else {
			throw new IllegalStateException("Unknown operation in queue: "+op);
		}
	}

	@Override
	public void updateProductsList() {
		Logger.log(this, "Updating product list");
		try {
			if (operationInProgress || !isSetUp) {
				billingListener.onProductsUpdateFinished(false);
			} else {
				operationInProgress = true;
				iabHelper.queryInventoryAsync(true, productIds, updateProductListener);
			}
		} catch (final Exception e) {
			operationInProgress = false;
			billingListener.onProductsUpdateFinished(false);
			Logger.warn(this, e);
		}
	}
	
	@Override
	public void requestPurchase(final String productId, final Activity activity){
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(final String productId, final Activity activity, final String payload, Map<String, String> customParams) {
		Logger.log(this, "Requesting purchase; productId="+productId);

        boolean canRequestPurchase = true;
        try {

            if (!isSetUp) {
                canRequestPurchase = false;
            } else if (operationInProgress) {
                billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, payload);
                canRequestPurchase = false;
            } else if (productId == null || getProduct(productId) == null) {
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, payload);
                canRequestPurchase = false;
            }

            if (canRequestPurchase) {
                operationInProgress = true;
                lastRequestInfo = new RequestInfo(productId, payload);
                this.currentProductId = productId;
                // The result comes back later through handleActivityResult, which passes it to
                // requestPurchaseListener.
                iabHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, requestPurchaseListener);
                // Params and the analytics event are recorded only after the launch returns, so a
                // launch that throws leaves no stored params.
                this.customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, payload, customParams);
            } else {
                PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            }
        } catch(Exception e) {
            Logger.warn(this, e);
            operationInProgress = false;
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
	}

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(final String productId, final Activity activity, final String payload,
                                     final Map<String, String> customParams, String[] oldSkus) {
        Logger.log(this, "Requesting subscription; productId="+productId);

        boolean canRequestSubscription = true;
        try {

            if (!isSetUp) {
                canRequestSubscription = false;
            } else if (operationInProgress) {
                billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, payload);
                canRequestSubscription = false;
            } else if (productId == null || getProduct(productId) == null) {
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, payload);
                canRequestSubscription = false;
            }

            if (canRequestSubscription) {
                operationInProgress = true;
                lastRequestInfo = new RequestInfo(productId, payload);
                this.currentProductId = productId;
                Logger.log(this, "Google billing launching purchase");
                iabHelper.launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, oldSkus, requestPurchaseListener);
                this.customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, payload, customParams);
            } else {
                PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            }
        } catch(Exception e) {
            Logger.warn(this, e);
            operationInProgress = false;
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Silent inventory reload. It first hops to the main looper, then retries every second until
     * no operation is in progress and setup is done, with no limit on retries. Its restore
     * listener does not notify the external listener.
     */
    private void refreshInternalPurchasesCache(){
        Logger.log(this, "Updating purchases");
        if(Looper.getMainLooper() != Looper.myLooper()){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshInternalPurchasesCache();
                }
            });
            return;
        }
		try {
			if (!operationInProgress && isSetUp) {
				operationInProgress = true;
				iabHelper.queryInventoryAsync(true, productIds, createRestoreListener(false));
			} else {
                // Retries after 1000 ms instead of failing, so a refresh requested during a
                // purchase still runs once that purchase finishes.
                mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshInternalPurchasesCache();
					}
				}, 1000);
            }
		} catch (final Exception e) {
			Logger.warn(this, e);
			operationInProgress = false;
		}
    }

    @Override
	public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        billingAnalytics.onRestorePurchasesRequested();
		try {
			if (!operationInProgress && isSetUp) {
				operationInProgress = true;
				iabHelper.queryInventoryAsync(true, productIds, createRestoreListener(true));
			} else {
				billingAnalytics.onRestorePurchasesFailed(0, "Client not ready");
				billingListener.onPurchasesUpdateFinished(false);
			}
		} catch (final Exception e) {
			Logger.warn(this, e);
			operationInProgress = false;
            billingAnalytics.onRestorePurchasesFailed(0, "Couldn't initiate restore: " + e.getMessage());
			billingListener.onPurchasesUpdateFinished(false);
		}
	}
	
	@Override
	public void consumeProduct(final ConsumeOperation consumeOperation) {
		Logger.log(this, "Adding to queue: %s", consumeOperation);
        billingAnalytics.onConsumeRequested(consumeOperation.getProductId());
		operations.add(consumeOperation);
		processQueue();
	}
	
	/**
	 * Tries the cached Purchase first. If it is missing or not in state 0, the inventory is
	 * queried once and the lookup retried. An empty id is dropped with no listener callback and no
	 * queue drain.
	 */
	private void consumeProductNow(final String productId){
		Logger.log(this, "Consuming product; productId=%s", productId);
		
		if(TextUtils.isEmpty(productId)){
			Logger.warn(this, "Consuming product failed: empty product ID given");
			return;
		}

		// processQueue has already checked the busy flag, so this branch mostly catches a missing
		// setup: a consume queued before setup finishes fails here instead of waiting.
		if (operationInProgress || !isSetUp) {
            Logger.warn(this, "Consuming product failed: operation in progress or setup not completed");
			billingListener.onConsumeFinished(productId, false);
		} else {
			try {
				operationInProgress = true;
				currentProductId = productId;
				Purchase purchase = null;
				if (purchasedItems != null) {
					purchase = getGooglePurchase(productId);
				}
				
				if (purchase != null && purchase.getPurchaseState() == 0) {
					iabHelper.consumeAsync(purchase, consumeListener);
				} else {
					// Fallback path: refresh the inventory, then consume only if a state-0
					// Purchase for the SKU now exists.
					iabHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener(){
						
						@Override
						public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
							// The flags are cleared here, then set again if a consume is started.
							operationInProgress = false;
							iabHelper.flagEndAsync();
							baseUpdateProductsListener.onQueryInventoryFinished(result, inventory);
							if (purchasedItems != null) {
								final Purchase purchase = getGooglePurchase(productId);
								if (purchase != null && purchase.getPurchaseState() == 0) {
									try {
										operationInProgress = true;
										iabHelper.consumeAsync(purchase, consumeListener);
									} catch (Exception e) {
										Logger.warn(GoogleBilling.this, e);
										operationInProgress = false;
                                        billingAnalytics.onConsumeFailed(productId, "Couldn't recover and initiate consume: " + e.getMessage());
										// Failures inside this callback report currentProductId,
										// which is the productId set above unless a later request
										// changed it.
										billingListener.onConsumeFinished(currentProductId, false);
										processQueue();
									}
								} else {
                                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
									billingListener.onConsumeFinished(currentProductId, false);
									processQueue();
								}
							} else {
                                billingAnalytics.onConsumeFailed(productId, "No purchases found");
								billingListener.onConsumeFinished(currentProductId, false);
								processQueue();
							}
						}
					});
				}
			} catch (final Exception e) {
				Logger.warn(this, e);
				operationInProgress = false;
                billingAnalytics.onConsumeFailed(productId, "Couldn't initiate consume: " + e.getMessage());
				billingListener.onConsumeFinished(productId, false);
				// A failure to start the consume is reported and the queue is drained, so later
				// consumes are not left stuck.
				processQueue();
			}
		}
	}
	
	@Override
	public List<ProductInfo> getProductsList() {
		return productsInfos;
	}
	
	@Override
	public ProductInfo getProduct(final String productId){
		Logger.log(this, "Retrieving product; productId="+productId);
		if(productsInfos == null || productId == null){
			return null;
		}
		
		ProductInfo productInfo = null;
		
		for (int i = 0; i < productsInfos.size(); i++) {
			if(productId.equals(productsInfos.get(i).getSku())){
				productInfo = productsInfos.get(i);
				break;
			}
		}
		
		return productInfo;
	}
	
	/**
	 * Returns the first Purchase with the SKU; since flow purchases are appended, an older entry
	 * for the same SKU takes precedence.
	 */
	private Purchase getGooglePurchase(final String productId) {
		if(purchasedItems == null){
			return null;
		}
		
		Purchase purchase = null;
		
		for (int i = 0; i < purchasedItems.size(); i++) {
			if(productId.equals(purchasedItems.get(i).getSku())){
				purchase = purchasedItems.get(i);
				break;
			}
		}
		
		return purchase;
	}
	
	/**
	 * A missing flag reads as true, so a SKU counts as already canceled until a purchase resets
	 * its flag to false.
	 */
	private boolean isCanceled(final String productId) {
		return sharedPreferences.getBoolean(productId+"Cancel", true);
	}
	
	private boolean isRefunded(final String productId){
		return sharedPreferences.getBoolean(productId+"Refund", true);
	}

	/**
	 * Flags are written with apply, so the write to disk happens asynchronously.
	 */
	private void refund(final String productId, final boolean value){
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(productId + "Refund", value);
		editor.apply();
	}
	
	private void cancel(final String productId, final boolean value){
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(productId + "Cancel", value);
		editor.apply();
	}
	
	@Override
	public boolean checkIfBillingIsAvailable() {
		return !operationInProgress && isSetUp;
	}
	
	@Override
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.log(this, "handleActivityResult; requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data);
		if (requestCode == PURCHASE_REQUEST_CODE){
			try {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            } catch(Exception e) {
                operationInProgress = false;
                PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                Logger.warn(this, "Error handling result", e);
            }
		}
	}
	
	@Override
	public List<PurchaseInfo> getPurchases() {
		return purchasedProducts;
	}
	
	@Override
	public void onDestroy() {
		validator.stopVerifier();
		iabHelper.dispose();
	}

    @Override
    public PurchaseInfo getPurchase(final String productId){
        Logger.log(this, "Getting purchase with id: " + productId);
        for(PurchaseInfo info : purchasedProducts){
            Logger.log(this, "Purchase id: " + info.getSku());
            if(info.getSku().equals(productId)){
                return info;
            }
        }
        return null;
    }

	@Override
	public void resetSubscriptionExpirations() {
		try{
            validator.removeAllSubscriptions();
            sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").commit();
		} catch(Exception e){
            if(debug){
                throw new RuntimeException(e);
            }
			Logger.warn(this, e);
		}
	}

    /**
     * Non-whitelisted SKUs are always valid. A whitelisted purchase is valid only if the verifier
     * already lists a purchase with the same id; otherwise verification starts and false is
     * returned. Subscriptions may also trigger an expiration re-check.
     */
    private boolean isValid(final Purchase purchase) {
        if (validatorSkuWhiteList == null || !validatorSkuWhiteList.contains(purchase.getSku())){
            return true;
        }

        if(purchase.isSubscription()) {
            updateSubscriptionExpiration(purchase);
        }

        boolean isValid = false;
        for(Purchase verifiedPurchase : validator.getVerifiedPurchases()){
            if(verifiedPurchase.getId().equals(purchase.getId())){
                isValid = true;
                break;
            }
        }
        if(!isValid){
            validatePurchase(purchase);
        }
        return isValid;
    }

    private void validatePurchase(final Purchase purchase) {
        // Asynchronous verification for a restored purchase; a valid receipt is added and reported
        // as SUCCESS, like a new purchase, and may advance the cached expiration.
        validator.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener(){

            @Override
            public void onValidReceipt(final Purchase purchase) {
                final PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(), purchase.getOrderId(), purchase.getToken(),
                        purchase.isSubscription(), purchase.getSubscriptionExpireTime(), purchase.getSignature(), purchase.getOriginalJson());
                addPurchaseInfo(purchaseInfo);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
                billingAnalytics.onReceiptValidationSucceeded(purchase.getSku(), purchase.getOrderId());
                billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParamsByProductId.remove(purchase.getSku()));
                if (purchase.isSubscription()){
                    final long cachedExp = getCachedSubscriptionExpirationTime(purchase.getSku());
                    if (purchase.getSubscriptionExpireTime() > cachedExp){
                        cacheSubscriptionExpirationTime(purchase.getSku(), purchase.getSubscriptionExpireTime());
                        billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                    }
                }
            }

            @Override
            public void onInvalidReceipt(final Purchase purchase) {
                final PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(), purchase.getOrderId(), purchase.getToken(),
                        purchase.isSubscription(), purchase.getSubscriptionExpireTime());
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.RECEIPT_INVALID);
                billingAnalytics.onReceiptValidationDenied(purchase.getSku(), purchase.getOrderId());
            }

            @Override
            public void onException(final Exception e) {
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    /**
     * Reads the last-verification JSON, falling back to an empty object when the key is absent.
     */
    private JSONObject getSubscriptionCache() throws JSONException {
        final String cache = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}");
        return new JSONObject(cache);
    }

    /**
     * Hashes the toString of the payload map. On the first hash, or on a changed one, the
     * timestamps are cleared and true is returned so verification is forced. Without a builder or
     * map it never resets.
     */
    private boolean resetSubscriptionCacheIfNecessary(){
        if(payloadBuilder != null){
            final Map<String, String> payloads = payloadBuilder.onPayloadRequested();
            if(payloads != null){
                final int hash = payloads.toString().hashCode();
                if(!sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD) || sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != hash){
                    sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply();
                    sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, hash).apply();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throttles subscription checks. Example: with expiry 3 days away and the last check 5 h ago,
     * the limit is 4 h, so it verifies; with expiry 1 day away and a check 30 min ago, the limit
     * is 1 h, so it skips. A missing timestamp or any exception returns true.
     */
    private boolean shouldVerifySubscription(final String productId, final long subscriptionExpirationTime){
        try {
            if(resetSubscriptionCacheIfNecessary()){
                return true;
            }
            final long lastCheck = getSubscriptionCache().optLong(productId);
            if(lastCheck == 0) {
                return true;
            }
            final long now = System.currentTimeMillis();
            final long verificationDiff = now - lastCheck;
            final long maxVerificationDiff = (subscriptionExpirationTime - now) > TimeUnit.DAYS.toMillis(2)
                    ? TimeUnit.HOURS.toMillis(4)
                    : TimeUnit.HOURS.toMillis(1);
            return verificationDiff > maxVerificationDiff;

        } catch (Exception e){
            Logger.warn(this, e);
        }
        return true;
    }

    /**
     * Records the current time for the SKU in the JSON cache; failures are only logged.
     */
    private void updateLastSubscriptionVerificationTimestamp(final String productId){
        try {
            final JSONObject cache = getSubscriptionCache();
            cache.put(productId, System.currentTimeMillis());
            sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, cache.toString()).apply();

        } catch (Exception e){
            Logger.warn(this, e);
        }
    }

    /**
     * A valid receipt with a later expiration updates the cache, stores the PurchaseInfo and
     * notifies the listener. Valid and invalid receipts both record a timestamp, but exceptions do
     * not, so a failed check is retried on the next restore.
     */
    private void updateSubscriptionExpiration(final Purchase purchase){
        if(!shouldVerifySubscription(purchase.getSku(), purchase.getSubscriptionExpireTime())){
            return;
        }
        validator.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener(){

            @Override
            public void onValidReceipt(final Purchase purchase) {
                final PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(), purchase.getOrderId(), purchase.getToken(),
                        purchase.isSubscription(), purchase.getSubscriptionExpireTime(), purchase.getSignature(), purchase.getOriginalJson());
                if (purchase.isSubscription()){
                    final long cachedExp = getCachedSubscriptionExpirationTime(purchase.getSku());
                    if (purchase.getSubscriptionExpireTime() > cachedExp){
                        cacheSubscriptionExpirationTime(purchase.getSku(), purchase.getSubscriptionExpireTime());
                        addPurchaseInfo(purchaseInfo);
                        billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                    }
                    GoogleBilling.this.updateLastSubscriptionVerificationTimestamp(purchase.getSku());
                }
            }

            @Override
            public void onInvalidReceipt(final Purchase purchase) {
                if (purchase.isSubscription()){
                    updateLastSubscriptionVerificationTimestamp(purchase.getSku());
                }
            }

            @Override
            public void onException(final Exception e) {
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    /**
     * Duplicates are detected by the order id and SKU pair, so the same purchase reported by
     * several verification paths is stored once.
     */
    private void addPurchaseInfo(final PurchaseInfo purchaseInfo){
        boolean found = false;
        for(PurchaseInfo info : purchasedProducts){
            if(info.getOrderId().equals(purchaseInfo.getOrderId()) &&
                    info.getSku().equals(purchaseInfo.getSku())){
                found = true;
                break;
            }
        }
        if(!found){
            purchasedProducts.add(purchaseInfo);
        }
    }

    /**
     * Removes only the first entry matching both order id and SKU.
     */
    private void removePurchaseInfo(final String orderId, final String sku){
        PurchaseInfo pi = null;
        for(PurchaseInfo info : purchasedProducts){
            if(info.getOrderId().equals(orderId) &&
                    info.getSku().equals(sku)){
                pi = info;
                break;
            }
        }
        if(pi != null){
            purchasedProducts.remove(pi);
        }
    }

    @Nullable
    private PayloadBuilder payloadBuilder;
    /**
     * The builder goes to the verifier and is also kept here for the payload-hash check in
     * resetSubscriptionCacheIfNecessary.
     */
    public void setPayloadBuilder(@Nullable final PayloadBuilder payloadBuilder) {
        validator.setPayloadBuilder(payloadBuilder);
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider) {
        validator.setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    /**
     * Debug-only bulk consume; it throws in release mode. SKUs containing "subscription" are
     * skipped. Its completion clears the busy flag but leaves purchasedItems and purchasedProducts
     * unchanged and does not drain the queue.
     */
    private void consumeAllPurchases(){
        if(!debug){
            throw new RuntimeException("This method is not supposed to be used by release builds");
        }
        if(operationInProgress){
            Logger.warn(this, "Couldn't consume all purchases: operation already in progress");
            return;
        }
        if(purchasedItems != null && !purchasedItems.isEmpty()){
            final List<Purchase> purchases = new ArrayList<Purchase>(purchasedItems);
            for(final Iterator<Purchase> it = purchases.iterator(); it.hasNext();){
                final Purchase purchase = it.next();
                if(purchase.getSku().contains("subscription")){
                    it.remove();
                }
            }
            try {
                Logger.log(this, "Consuming all purchases");
                operationInProgress = true;
                iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        Logger.log(this, "All purchases consumed");
                        operationInProgress = false;
                        iabHelper.flagEndAsync();
                    }
                });
            } catch (IabException e) {
                Logger.warn(this, "Couldn't consume all purchases: "+e.getMessage(), e);
                operationInProgress = false;
            }
        } else {
            Logger.warn(this, "Couldn't consume all purchases: no purchases found");
        }
    }


    /**
     * Values of zero or below are ignored; the write uses commit, so it is on disk when the method
     * returns.
     */
    private void cacheSubscriptionExpirationTime(final String productId, final long expirationTime) {
        if(expirationTime > 0){
            try {
                final String json = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
                final JSONObject jo = new JSONObject(json);
                jo.put(productId, expirationTime);
                sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, jo.toString()).commit();
            } catch (Exception e) {
                if (debug){
                    throw new RuntimeException(e);
                }
                Logger.warn(this, e);
            }
        }
    }

    /**
     * Returns 0 when no time is cached for the SKU or the stored JSON cannot be parsed.
     */
    private long getCachedSubscriptionExpirationTime(final String productId) {
        long expirationTime = 0;
        try {
            final String json = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
            final JSONObject jo = new JSONObject(json);
            expirationTime = jo.optLong(productId, 0);

        } catch (Exception e) {
            Logger.warn(this, e);
        }
        return expirationTime;
    }
	
	/**
	 * Request code passed to both launch flows and matched in handleActivityResult to pick out
	 * billing results.
	 */
	private static final int PURCHASE_REQUEST_CODE = 5621;
}

/*
 * Exposes static billing entry points that build one shared BillingManager and relay its results
 * back to the game engine as text messages. Each Init variant first checks Validate, then uses
 * CreateBuilder to set the debug flag, a main-looper Handler and a payload builder, adds
 * store-specific options and stores the result in instance. Every other public method reads
 * instance, and the purchase, consume and update calls also use handler, so one Init must have run
 * first. Purchase, consume and refresh requests are posted to the main thread and return at once.
 * Their outcomes arrive later through UnityBillingListener, which sends semicolon-separated
 * strings via UnitySendMessage.
 */
package com.syrenor.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unused")
public class BillingWrapper {

	/**
	 * Holds the one manager built by the first successful Init; it stays null until then, and the
	 * other methods use it without checking.
	 */
	public static BillingManager instance;

	private static boolean debug;
	private static Handler handler;
	/**
	 * Read by the PayloadBuilder each time a payload is requested, so SetCustomPayload still takes
	 * effect after Init; it is null until set.
	 */
	private static Map<String, String> customPayload;

	/**
	 * Sets the shared debug flag and handler as a side effect before returning the builder; the
	 * Buy, Consume and Update methods depend on that handler existing.
	 */
	private static BillingManager.Builder CreateBuilder(final Activity activity, final boolean debug) {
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
	 * Returns false once instance is set, so a second Init of any kind is logged and ignored, and
	 * the first store configured stays in use.
	 */
	private static boolean Validate() {
		if (instance != null) {
			Logger.warn(BillingWrapper.class, "Already initialized");
			return false;
		}
		return true;
	}

	public static void Init(final Activity activity,
							final String publicKey,
							final String[] skuProducts,
							final String[] skuSubscriptions,
							final boolean debug)
	{
		if (!Validate())
			return;

		Logger.log(activity, "Initializing Google Billing");

		instance = CreateBuilder(activity, debug)
			.withGoogle(publicKey, Arrays.asList(skuSubscriptions))
			.withProducts(Arrays.asList(skuProducts))
			.build();
	}

	public static void InitAmazon(final Activity activity,
								  final String[] skuProducts,
								  final String[] skuSubscriptions,
								  final boolean debug) {
		if (!Validate())
			return;

		Logger.log(activity, "Initializing Amazon Billing");

		instance = CreateBuilder(activity, debug)
			.withAmazon()
			.withProducts(Arrays.asList(skuProducts))
			.build();
	}

	public static void InitWithXiaomi(final Activity activity,
									  final String appId,
									  final String appKey,
									  final String[] productsList,
									  final String[] subscriptionsList,
									  final boolean debug)
	{
		if (!Validate())
			return;

		Logger.log(activity, "Initializing Xiaomi Billing");

		// Parses each entry before the builder is created; a malformed entry throws out of this
		// method and leaves instance null.
		ProductInfo[] products = DecodeProductsArray(productsList);
		ProductInfo[] subscriptions = DecodeProductsArray(subscriptionsList);

		instance = CreateBuilder(activity, debug)
			.withXiaomi(appId, appKey, Arrays.asList(products), Arrays.asList(subscriptions))
			.build();
	}

	public static void InitWithCafeBazaar(final Activity activity,
										  final String publicKey,
										  final String[] skuProducts,
										  final String[] skuSubscriptions,
										  final boolean debug) {
		if (!Validate())
			return;

		Logger.log(activity, "Initializing Cafebazaar Billing");

		instance = CreateBuilder(activity, debug)
			.withCafeBazaar(publicKey, Arrays.asList(skuSubscriptions))
			.withProducts(Arrays.asList(skuProducts))
			.build();
	}

	public static boolean IsAvailable() {
		return instance.checkIfBillingIsAvailable();
	}

	public static boolean IsPayingUser() {
		return instance.isPayingUser();
	}

	/**
	 * Stores the caller's map reference as given; later changes to that map are seen on the next
	 * payload request.
	 */
	public static void SetCustomPayload(final Map<String, String> customTrackingParams) {
		customPayload = customTrackingParams;
	}

	public static void SetCustomPlayerId(final String customPlayerId) {
		// The provider returns the id captured here, so each call replaces the earlier provider on
		// the current instance.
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

	public static void BuyProduct(final Activity activity, final String productId, final String gameLocation,
								  final Map<String, String> customTrackingParams) {
		Logger.log(activity, "BuyProduct");
		// Posts to the main looper and returns immediately; the outcome is delivered later through
		// onPurchaseFinished, not as a return value.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.log(activity, "requestPurchase");
				instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
			}
		});
	}

	public static void BuySubscription(final Activity activity, final String productId, final String gameLocation,
									   final Map<String, String> customTrackingParams,
									   final String[] subscriptionIdsToReplace) {
		Logger.log(activity, "BuySubscription");
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.requestSubscription(productId, activity, gameLocation, customTrackingParams, subscriptionIdsToReplace);
			}
		});
	}

	public static void BuySubscription(final Activity activity, final String productId, final String gameLocation,
									   final Map<String, String> customTrackingParams) {
		// Passes null for the subscriptions to replace, meaning a plain subscription purchase.
		BuySubscription(activity, productId, gameLocation, customTrackingParams, null);
	}

	public static void Consume(final String sku) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.consumeProduct(sku);
			}
		});
	}

	public static String GetProduct(final String productId) {
		ProductInfo product = instance.getProduct(productId);
		if (product == null)
			return null;
		// Joins five raw fields with semicolons, such as "Gems;gems_100;$0.99;USD;990000"; an
		// unknown productId returns null instead.
		return String.format("%s;%s;%s;%s;%s",
			product.getName(), product.getSku(), product.getPrice(),
			product.getCurrencyCode(), product.getMicrosPrice());
	}

	public static String GetProductsList() {
		StringBuilder builder = new StringBuilder();

		// Looks each product up again by sku and puts '|' only between entries, so two products
		// give "A|B" and an empty list gives "".
		Iterator<ProductInfo> iterator = instance.getProductsList().iterator();
		while (iterator.hasNext()) {
			builder.append(GetProduct(iterator.next().getSku()));
			if (iterator.hasNext()) {
				builder.append("|");
			}
		}

		return builder.toString();
	}

	public static String GetPurchase(final String sku) {
		PurchaseInfo purchase = instance.getPurchase(sku);
		if (purchase == null)
			return null;
		// Returns sku, order id and token joined by semicolons, or null when no purchase is stored
		// for the sku.
		return String.format("%s;%s;%s", purchase.getSku(), purchase.getOrderId(), purchase.getToken());
	}

	public static void UpdateProducts() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.updateProductsList();
			}
		});
	}

	public static void UpdatePurchases() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.updatePurchasesList();
			}
		});
	}

	public static void ResetSubscriptionExpirations() {
		instance.resetSubscriptionExpirations();
	}

	private static ProductInfo DecodeProductString(String product) {
		// Needs at least three semicolon-separated fields; String.split drops trailing empty
		// fields, so "a;b;" yields two parts and is rejected.
		String[] parts = product.split(";");
		if (parts.length < 3) {
			throw new ExceptionInInitializerError("Wrong product string for xiaomi");
		}

		// Fields 1 and 2 go to the first two constructor arguments and field 0 to the fourth;
		// fields past index 2 are ignored.
		return new ProductInfo(parts[1], parts[2], "", parts[0], "");
	}

	private static ProductInfo[] DecodeProductsArray(String[] list) {
		// A null list is treated as empty, so a store configured without products or subscriptions
		// still initializes.
		if (list == null)
			return new ProductInfo[0];

		ProductInfo[] result = new ProductInfo[list.length];

		for (int i = 0; i < list.length; ++i) {
			result[i] = DecodeProductString(list[i]);
		}

		return result;
	}

	/**
	 * Turns each BillingListener callback into a UnitySendMessage to the object named
	 * TARGET_CLASS, using the callback's name as the method name.
	 */
	private static class UnityBillingListener implements BillingListener {

		public static final String TARGET_CLASS = "TFGBillingManagerBinding";

		@Override
		public void onBillingStarted(boolean success) {
			Logger.log(this, "onBillingStarted; success=%b", success);
			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(success));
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
		public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
			Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
			// Fills gaps in the purchase from the cached product: an empty currency or a negative
			// unit price falls back to the product's values, and with no cached product to "". For
			// example, unitPriceMicros of -1 with product micros "990000" sends "990000".
			ProductInfo product = instance.getProduct(purchaseInfo.getSku());
			String currencyCode = purchaseInfo.getCurrencyCode();
			if (currencyCode == null || currencyCode.isEmpty()) {
				currencyCode = product != null ? product.getCurrencyCode() : "";
			}
			String microsPrice = purchaseInfo.getUnitPriceMicros() >= 0
				? Long.toString(purchaseInfo.getUnitPriceMicros())
				: product != null
					? product.getMicrosPrice()
					: "";
			// Sends a literal leading "2" then thirteen fields; text fields are Base64-encoded so
			// semicolons inside them can't split the message, while booleans, numbers and the
			// result name go out raw.
			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished", new StringBuilder("2;")
				.append(encodeForUnity(purchaseInfo.getSku())).append(';')
				.append(encodeForUnity(purchaseInfo.getOrderId())).append(';')
				.append(encodeForUnity(purchaseInfo.getToken())).append(';')
				.append(purchaseInfo.isSubscription()).append(';')
				.append(purchaseInfo.getSubscriptionExpireTime()).append(';')
				.append(result.name()).append(';')
				.append(encodeForUnity(product != null ? product.getName() : "")).append(';')
				.append(encodeForUnity(product != null ? product.getPrice() : "")).append(';')
				.append(encodeForUnity(currencyCode)).append(';')
				.append(microsPrice).append(';')
				.append(encodeForUnity(purchaseInfo.getReceipt())).append(';')
				.append(encodeForUnity(purchaseInfo.getSignature())).append(';')
				.append(purchaseInfo.getQuantity())
				.toString());
		}

		/**
		 * Null and empty strings both become "", so the receiver can't tell them apart; NO_WRAP
		 * keeps the Base64 output free of line breaks that would corrupt the message.
		 */
		private String encodeForUnity(String string) {
			if (string != null && !string.isEmpty()) {
				return Base64.encodeToString(string.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
			}

			return "";
		}

		@Override
		public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
			Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b",
				consumeInfo.getProductId(), consumeInfo.getOrderId(), success);
			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished",
				String.format("%s;%s;%b", consumeInfo.getProductId(), consumeInfo.getOrderId(), success));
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
			// Fields here are concatenated raw, so a null order id or token appears as the text
			// null.
			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated",
				purchaseInfo.getSku() + ";"
					+ purchaseInfo.getOrderId() + ";"
					+ purchaseInfo.getToken() + ";"
					+ purchaseInfo.getSubscriptionExpireTime());
		}

		@Override
		public void onException(Exception e) {
			// Exceptions are only logged; nothing is forwarded to the game side.
			Logger.warn(this, "onException", e);
		}
	}

}

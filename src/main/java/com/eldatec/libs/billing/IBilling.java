/*
 * Contract that every store backend implements: refresh and read product and purchase lists, start
 * purchases and subscriptions, consume products, and forward lifecycle events and activity
 * results.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.UiThread;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

public interface IBilling {

	void updatePurchasesList();
	void updateProductsList();

	ProductInfo getProduct(String sku);
	List<ProductInfo> getProductsList();

	List<PurchaseInfo> getPurchases();
	PurchaseInfo getPurchase(String sku);

	/**
	 * Purchase and subscription requests are annotated to be called on the UI thread.
	 */
	@UiThread
	void requestPurchase(String productId, Activity activity);
	@UiThread
	void requestPurchase(String productId, Activity activity, String gameId, Map<String, String> customParams);
	
	@UiThread
	void requestSubscription(String productId, Activity activity);
	@UiThread
	void requestSubscription(String productId, Activity activity, String gameId, Map<String, String> customParams, String[] upgrades);

	/**
	 * Takes a ConsumeOperation whose product id identifies what to consume.
	 */
	void consumeProduct(ConsumeOperation consumeOperation);


	boolean checkIfBillingIsAvailable();
	void onDestroy();
	void resetSubscriptionExpirations();
	
	void handleActivityResult(int requestCode, int resultCode, Intent intent);

}

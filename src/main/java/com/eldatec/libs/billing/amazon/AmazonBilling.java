/*
 * Backs IBilling with the Amazon in-app purchasing service. Requests for product data, purchase
 * updates and purchases go through PurchasingService and are answered later in the inner
 * AmazonPurchasingListener. That listener updates the product and purchase lists and reports to
 * BillingListener and BillingAnalytics. A single operationInProgress flag allows one outstanding
 * request: each request method sets it, each of the three response callbacks clears it, and a
 * request made in between is answered at once with failure. SharedPreferences keep a per-product
 * cancel flag so that a revoked product is reported once.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling
{

    /**
     * Preferences file holding the per-product booleans stored under the product id followed by
     * "Cancel".
     */
    private static final String BILLING_PREFERENCES = "com.topfreegames.billing";
	private SharedPreferences sharedPreferences;
	private final BillingAnalytics billingAnalytics;
	private BillingListener billingListener;
    private AmazonPurchasingListener purchasingListener;
    
    private List<String> productIds;
    private List<ProductInfo> productsInfoList;
    private List<PurchaseInfo> productsPurchased;
    
    /**
     * Shared between request methods and listener callbacks; true from a request until its
     * response arrives.
     */
    private boolean operationInProgress = false;
    /**
     * Id of the last started purchase; purchase responses and busy failures build their
     * PurchaseInfo from it, not from a receipt.
     */
    private String currentProductId = "";

	/**
	 * Copies of custom params per product, kept from the request until a successful response
	 * removes them for the flow-completed analytics event.
	 */
	private Map<String, Map<String, String>> customParamsByProductId;

    /**
     * Throws IllegalArgumentException for a null context, products or listener. Registers the
     * listener with PurchasingService and reports billing started as true before returning; no
     * store request is sent yet.
     */
    public AmazonBilling(Context context, List<String> productsKeys, BillingAnalytics billingAnalytics, BillingListener billingListener) {

		if(context == null) throw new IllegalArgumentException("Context cannot be null!");
		if(productsKeys == null) throw new IllegalArgumentException("Products cannot be null!");
		if (billingListener == null) throw new IllegalArgumentException("Listener cannot be null!");

		this.productsPurchased = new ArrayList<PurchaseInfo>();
		this.billingAnalytics = billingAnalytics;
		this.billingListener = billingListener;
    	this.productIds = productsKeys;
    	
    	purchasingListener = new AmazonPurchasingListener();
    	sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);

		this.customParamsByProductId = new HashMap<String, Map<String, String>>();

		PurchasingService.registerListener(context, purchasingListener);
        
        billingListener.onBillingStarted(true);
    }
	
	@Override
	public void updatePurchasesList() {
		
		// If busy, no request is sent and the listener is told at once that the update failed.
		if(!operationInProgress) {
			operationInProgress = true;
			PurchasingService.getPurchaseUpdates(true);
		}
		else {
			if(billingListener != null) {
				billingListener.onPurchasesUpdateFinished(false);
			}
		}
	}

	@Override
	public boolean checkIfBillingIsAvailable() {
		// Availability only means no request is outstanding; the store itself is not queried.
		return !operationInProgress;
	}
	
	@Override
	public void resetSubscriptionExpirations() { }
	
	@Override
	public void requestPurchase(String productId, Activity activity) {
		requestPurchase(productId, activity, null, null);
	}

	@Override
	public void requestPurchase(String productId, Activity activity, String gameId, Map<String, String> customParams) {

		boolean canRequestPurchase = true;

		// A busy purchase records the already-processing analytics event and ends in the else
		// branch with FAILED.
		if(operationInProgress) {
			canRequestPurchase = false;
			billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameId);
		}

		if(canRequestPurchase) {
		    operationInProgress = true;
		    currentProductId = productId;
		    PurchasingService.purchase(productId);

			// Params are copied so that later changes by the caller do not reach the completion
			// event; a null map is stored as null.
			customParamsByProductId.put(productId, customParams != null ? new HashMap<String, String>(customParams) : null);
			billingAnalytics.onPurchaseInitiated(productId, gameId, customParams);

        }
		else
        {
            // The FAILED result carries currentProductId, the product whose purchase is still
            // pending, with a null order id and token.
            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId,null, null);
			billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
        }
	}	

	@Override
	public void requestSubscription(String productId, Activity activity) {
		requestPurchase(productId, activity, null, null);
	}

	@Override
	public void requestSubscription(String productId, Activity activity, String gameId, Map<String, String> customParams, String[] upgrades) {
		requestPurchase(productId, activity, gameId, customParams);
	}

	@Override
	public void updateProductsList() {
		
		if(!operationInProgress) {
			operationInProgress = true;
			// Ids are sent as a set, so duplicates in the configured list collapse into one entry.
			PurchasingService.getProductData(new HashSet<String>(productIds));
		}
		else {
			if(billingListener != null) {
				billingListener.onProductsUpdateFinished(false);
			}
		}		
	}

	@Override
	public ProductInfo getProduct(String sku) {
		
		// Null until the first product data response that carries data, so every lookup before
		// that returns null; sku must be non-null, or equals throws.
		if(productsInfoList == null) return null;
				
		ProductInfo productInfo = null;
		for(int i = 0; i < productsInfoList.size(); i++)
		{
			if(sku.equals(productsInfoList.get(i).getSku()))
			{
				productInfo = productsInfoList.get(i);
				break;
			}
		}

		return productInfo;
	}
	
	@Override
	public List<ProductInfo> getProductsList() {
		return productsInfoList;
	}	

	@Override
	public List<PurchaseInfo> getPurchases() {
		return productsPurchased;
	}

	@Override
	public PurchaseInfo getPurchase(String sku) {
		return null;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {	}

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        // Reports success straight away with no store call; fulfillment is sent to Amazon when
        // purchase updates are processed.
        billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
    }

    private boolean isCanceled(String productId) {
	    // Defaults to true, so a product with no stored flag counts as already cancelled: a
	    // revoked receipt for a product never seen purchased on this device is not reported.
	    return sharedPreferences.getBoolean(productId + "Cancel", true);
    }
    private void cancel(String productId, boolean cancel) {
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(productId + "Cancel", cancel);
		// apply updates the in-memory preferences immediately and writes them to disk in the
		// background.
		editor.apply();
    }

	@Override
	public void onDestroy() {	}

	private class AmazonPurchasingListener implements PurchasingListener
	{
		/**
		 * Working lists for one purchase updates response; created when it starts and dropped once
		 * it succeeds or fails.
		 */
		private ArrayList<PurchaseInfo> productsPurchasedAux = null;
		private ArrayList<String> productsRevoked= null;

		@Override
		public void onUserDataResponse(UserDataResponse response) { }

		@Override
		public void onProductDataResponse(ProductDataResponse response)
		{
			
			// Cleared before any listener call, so a new request can be made from inside these
			// callbacks.
			operationInProgress = false;
			final ProductDataResponse.RequestStatus status = response.getRequestStatus();
			if (status == ProductDataResponse.RequestStatus.SUCCESSFUL)
			{
				billingAnalytics.onRestorePurchasesSucceeded();
			}
			else
			{
				// The status is reported to analytics through the restore-purchases events, with
				// its ordinal and name.
				billingAnalytics.onRestorePurchasesFailed(status.ordinal(), status.name());
			}

	        final Map<String, Product> productData = response.getProductData();  
	         
	        if(productData != null)
	        {	        	
	        	// Rebuilt in the configured productIds order, leaving out ids missing from the
	        	// response: for example, ids a, b, c with data for a and c give a, c.
	        	productsInfoList = new ArrayList<ProductInfo>();
		 		for(int i = 0; i < productIds.size(); i++) {
		 			String productId = productIds.get(i);
		 			Product product = productData.get(productId);
		 			if(product != null) {	
		 				productsInfoList.add(new ProductInfo(productId, product.getPrice(), null, product.getTitle(), ""));		 				
		 			}
		 		}
	        }
	        
	        // Only FAILED reports false; SUCCESSFUL and any other status report true with whatever
	        // list was built.
	        billingListener.onProductsUpdateFinished(!status.equals(ProductDataResponse.RequestStatus.FAILED));
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

			operationInProgress = false;
			
			if(billingListener == null) return;
					
	        if(response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
	        {	  				
		        if (productsPurchasedAux == null) {
		        	productsPurchasedAux = new ArrayList<PurchaseInfo>();
		        	productsRevoked = new ArrayList<String>();
		        }
		        
	            for (final Receipt receipt : response.getReceipts())
	            {
	            	final String productId = receipt.getSku();
					// A canceled receipt only records its sku, while a live one is recorded, marks
					// the product not cancelled and is acknowledged as fulfilled.
					if (receipt.isCanceled()) {
						productsRevoked.add(productId);
					}
				    else {
				    	productsPurchasedAux.add(new PurchaseInfo(productId, receipt.getReceiptId(), null));
						cancel(productId, false);
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				    }		  	              
	            }	            	           
	            
	            // Report each revoked product once; the stored cancel flag keeps it from firing again
	            for(String revokedProduct : productsRevoked) {
	            	boolean purchased = false;
	            	for (PurchaseInfo purchaseInfo : productsPurchasedAux) {
	            		if (revokedProduct.equals(purchaseInfo.getSku())) {
	            			purchased = true;
	            			break;
	            		}
	            	}
	            	// Example: sku x was bought earlier (flag false) and now has only a canceled
	            	// receipt, so onCancelProduct fires and the flag becomes true, and the next
	            	// update skips it; a live receipt for x in the same response suppresses the
	            	// report.
	            	if(!purchased && !isCanceled(revokedProduct)) {
						billingListener.onCancelProduct(revokedProduct);
	            		cancel(revokedProduct, true);
	            	}
	            }
             
	            // The whole list is replaced, so getPurchases reflects only the live receipts of
	            // this response.
	            productsPurchased = productsPurchasedAux;
				billingListener.onPurchasesUpdateFinished(true);
	            productsPurchasedAux = null;	            	            
	        }
	        else
	        {	 
	        	// On failure, the previous purchases list is kept.
	        	productsPurchasedAux = null;	
				billingListener.onPurchasesUpdateFinished(false);
	        }	
			
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			// Built before any check from currentProductId only, so every result carries a null
			// order id and token.
			final PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId,null, null);	
			operationInProgress = false;
						
			if(billingListener == null) return;
			
            // A missing response or status is treated as a failure.
            if (purchaseResponse == null || purchaseResponse.getRequestStatus() == null) {
            	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
                return;
            }
            
            final Receipt receipt = purchaseResponse.getReceipt();
            
            switch (purchaseResponse.getRequestStatus())
            {
                case SUCCESSFUL:
                	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
                    billingAnalytics.onPurchaseSucceeded(currentProductId, receipt.getReceiptId(), receipt.getPurchaseDate().getTime(), "?");
                    // Custom params are removed only on success; other outcomes leave the entry
                    // until the next request for that product overwrites it.
                    billingAnalytics.onPurchaseFlowCompleted(currentProductId, receipt.getReceiptId(), customParamsByProductId.remove(currentProductId));
                    // Clearing the cancel flag lets a later revocation of this product be
                    // reported.
                    cancel(currentProductId, false);
                    break;
                case FAILED:
                	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed");
                    break;
                case INVALID_SKU:
                	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU");
                    break;
                case ALREADY_PURCHASED:
                	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased");
                    break;
                case NOT_SUPPORTED:
                	billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported");
                    break;
            }		
		}	
		
	}
}

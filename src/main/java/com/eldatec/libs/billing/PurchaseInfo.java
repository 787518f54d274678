/*
 * Record of one purchase: every field is set by a constructor and only read afterwards, since no
 * setters exist.
 */
package com.eldatec.libs.billing;

public class PurchaseInfo
{

	private String sku;
	private String orderId;
	private String token;
	
	private boolean isSubscription;
	private long subscriptionExpireTime;

	private String signature;
	private String originalJson;

	/**
	 * Fields not taken by a constructor keep Java defaults: false and 0 for the subscription
	 * fields, and null for the signature and original JSON.
	 */
	public PurchaseInfo(String sku, String orderId, String token)
	{
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
	}

	public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime)
    {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    /**
     * Only this constructor fills the signature and original JSON, so getSignature and
     * getOriginalJson return null for objects made by the other two.
     */
    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime, String googleSignature, String googleOriginalJson)
	{
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.isSubscription = isSubscription;
		this.subscriptionExpireTime = subscriptionExpireTime;
		this.signature = googleSignature;
		this.originalJson = googleOriginalJson;
	}


	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public boolean isSubscription() {
		return isSubscription;
	}

	/**
	 * Expiry is a plain long with no unit enforced here; 0 is what the first constructor leaves.
	 */
	public long getSubscriptionExpireTime() {
		return subscriptionExpireTime;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}

package com.eldatec.libs.billing;

/** The product and payload of the purchase request in progress. */
public class RequestInfo
{
	private final String productId;
	private final String payload;

	public RequestInfo(String productId, String payload)
	{
		this.productId = productId;
		this.payload = payload;
	}

	public String getProductId() {
		return productId;
	}
}

package com.eldatec.libs.billing;

/** The product of the purchase request in progress. */
public class RequestInfo
{
	private final String productId;

	public RequestInfo(String productId)
	{
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}

/*
 * Holds one product's store details as strings: sku, display price, price in micros, name and
 * currency code. The fields are assigned only in the constructor and there are no setters.
 */
package com.eldatec.libs.billing;

public class ProductInfo
{
	private String sku;
	private String price;
	private String microsPrice;
	private String name;
	private String currencyCode;

	public ProductInfo(String sku, String price, String microsPrice, String name, String currencyCode)
	{
		this.sku = sku;
		this.price = price;
		this.microsPrice = microsPrice;
		this.name = name;
		this.currencyCode = currencyCode;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getMicrosPrice() {
		return microsPrice;
	}

	public String getName() {
		return name;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}

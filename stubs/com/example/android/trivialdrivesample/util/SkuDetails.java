// Stand-in for a product's details in the Play Store (not rebuilt here).
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String price;
	private final String priceAmountMicros;
	private final String priceCurrencyCode;

	/**
	 * Takes the values directly, where the sample's class parses them from the store's JSON.
	 */
	public SkuDetails(String price, long priceAmountMicros, String priceCurrencyCode) {
		this.price = price;
		this.priceAmountMicros = String.valueOf(priceAmountMicros);
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}

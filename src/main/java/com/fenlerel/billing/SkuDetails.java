/*
 * Parses one product's JSON details into its productId and price, throwing JSONException if either
 * is missing; BillingClient keys Inventory's details by the package-private sku.
 */
package com.fenlerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product, read from the store's JSON product details.
 */
public class SkuDetails {

	final String sku;
	private final String price;

	SkuDetails(String details) throws JSONException {
		JSONObject json = new JSONObject(details);
		sku = json.getString("productId");
		price = json.getString("price");
	}

	/**
	 * @return the formatted price, with its currency.
	 */
	public String getPrice() {
		return price;
	}
}

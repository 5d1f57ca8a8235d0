/*
 * Parses the purchase data once and keeps only its productId; construction throws JSONException on
 * malformed JSON or when productId is missing.
 */
package com.fenlerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's JSON purchase data.
 */
public class Purchase {

	private final String sku;

	Purchase(String purchaseData) throws JSONException {
		sku = new JSONObject(purchaseData).getString("productId");
	}

	/**
	 * @return the purchased product's SKU.
	 */
	public String getSku() {
		return sku;
	}
}

/*
 * Holds what one queryInventory call fills in: verified purchases keyed by SKU, in insertion
 * order, and SKU details keyed by SKU. The maps are package-private so BillingClient writes them
 * directly.
 */
package com.fenlerel.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that BillingClient loaded from the store.
 */
public class Inventory {

	final Map<String, Purchase> purchases = new LinkedHashMap<>();
	final Map<String, SkuDetails> skuDetails = new HashMap<>();

	/**
	 * @param sku product SKU.
	 * @return the owned purchase of sku, or null.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * @return every owned purchase, in the store's order.
	 */
	public List<Purchase> getAllPurchases() {
		// Returns a copy, so changing the list does not change the map.
		return new ArrayList<>(purchases.values());
	}

	/**
	 * @param sku product SKU.
	 * @return the details of sku, or null when they were not loaded.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}

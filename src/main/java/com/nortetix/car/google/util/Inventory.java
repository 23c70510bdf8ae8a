/*
 * Map of verified purchases keyed by sku, filled only by IabHelper through the package-private
 * addPurchase.
 */
package com.nortetix.car.google.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases whose signatures verified, by sku. */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// A second purchase of the same sku replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}
}

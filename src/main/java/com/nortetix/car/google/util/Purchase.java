/*
 * Parses the purchase JSON once, at construction, and keeps the raw text and signature next to the
 * product id and token used for lookup and consumption.
 */
package com.nortetix.car.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it: its JSON and the store's signature of it. */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		// Invalid JSON throws here, so no Purchase exists without parsed data; keys that are
		// absent give empty strings through optString.
		JSONObject json = new JSONObject(originalJson);
		sku = json.optString("productId");
		token = json.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}

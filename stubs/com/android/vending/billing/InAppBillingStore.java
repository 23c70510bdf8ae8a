// Stand-in for the Play store's billing service (the store itself is not rebuilt here): it
// supports one-time products, prices every sku in the device's currency, knows no purchase
// of this user (unpaid) and answers a buy request with the intent of its purchase screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class InAppBillingStore extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;

	public InAppBillingStore(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Details carry only sku, type and currency; the Play store adds price, title and
				// description.
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("price_currency_code", currency).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchaseScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Always empty lists; the Play store lists the products the user owns.
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Always item-not-owned (8); the Play store consumes an owned purchase and answers 0.
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}

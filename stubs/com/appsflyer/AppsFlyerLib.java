// Stand-in for the AppsFlyer attribution SDK: there is no attribution server and no ad click
// here, so an install is reported as organic, and events are written to the log, tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
	private static String devKey;
	private static AppsFlyerConversionListener conversionListener;

	public static void setAppsFlyerKey(String key) {
		devKey = key;
	}

	public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
		conversionListener = listener;
	}

	/**
	 * The listener is dropped and never called, unlike the SDK's, which gets purchase-validation
	 * results.
	 */
	public static void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
	}

	public static void sendTracking(Context context) {
		Log.i("AppsFlyer", "sendTracking key=" + devKey);
		if (conversionListener != null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("af_status", "Organic");
			conversionListener.onInstallConversionDataLoaded(data);
		}
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", "sendTrackingWithEvent " + eventName + "=" + eventValue);
	}
}

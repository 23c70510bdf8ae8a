// Stand-in for the InMobi analytics SDK: there is no analytics server here, so each call is
// written to the log, tag "InMobiAnalytics", with its arguments.
package com.inmobi.analytics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class InMobiAnalytics {
	private static void report(String call, Object... args) {
		Log.i("InMobiAnalytics", call + " " + Arrays.toString(args));
	}

	public static void beginSection(String name) { report("beginSection", name); }
	public static void beginSection(String name, Map<String, String> attributes) { report("beginSection", name, attributes); }
	public static void endSection(String name) { report("endSection", name); }
	public static void endSection(String name, Map<String, String> attributes) { report("endSection", name, attributes); }
	public static void startSessionManually() { report("startSessionManually"); }
	public static void startSessionManually(Map<String, String> attributes) { report("startSessionManually", attributes); }
	public static void endSessionManually() { report("endSessionManually"); }
	public static void endSessionManually(Map<String, String> attributes) { report("endSessionManually", attributes); }
	public static void reportCustomGoal(String goal) { report("reportCustomGoal", goal); }
	public static void setUserAttribute(String name, String value) { report("setUserAttribute", name, value); }
	public static void tagEvent(String name) { report("tagEvent", name); }
	public static void tagEvent(String name, Map<String, String> attributes) { report("tagEvent", name, attributes); }
	public static void tagTransactionManually(Intent data, Bundle skuDetails) { report("tagTransactionManually", data, skuDetails); }
}

// Stand-in for the InMobi ad SDK's entry point: there is no ad server here.
package com.inmobi.commons;

import android.content.Context;
import android.util.Log;

public class InMobi {
	public enum LOG_LEVEL { NONE }

	public static void initialize(Context context, String appId) {
		Log.i("InMobi", "initialize " + appId);
	}

	/**
	 * The level is ignored.
	 */
	public static void setLogLevel(LOG_LEVEL level) {
	}
}

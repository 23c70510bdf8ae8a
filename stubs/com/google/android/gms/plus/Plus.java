// Stand-in for the Google+ API of Play services: there is no account service here.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
	public static final String API = "Plus.API";

	public static class AccountApi {
		public static void clearDefaultAccount(GoogleApiClient client) {
			Log.i("Plus", "clearDefaultAccount");
		}

		public static void revokeAccessAndDisconnect(GoogleApiClient client) {
			Log.i("Plus", "revokeAccessAndDisconnect");
			// Only disconnects; no access is revoked, unlike Play services.
			client.disconnect();
		}
	}
}

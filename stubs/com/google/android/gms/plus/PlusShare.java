// Stand-in for the Google+ share builder of Play services: a plain ACTION_SEND intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
	public static final String EXTRA_CONTENT_URL = "content_url";
	public static final String EXTRA_CONTENT_DEEP_LINK_ID = "content_deep_link_id";

	public static class Builder {
		/**
		 * No target package is set; Play services' builder aims this intent at the Google+ app.
		 */
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			intent.putExtra(EXTRA_CONTENT_URL, url);
			return this;
		}

		public Builder setContentDeepLinkId(String id) {
			intent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, id);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}

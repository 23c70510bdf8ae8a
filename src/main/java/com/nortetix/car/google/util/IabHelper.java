/*
 * Wraps the Play billing service for one-time products. startSetup binds to the store's billing
 * service and asks whether version 3 billing is supported. The bound service then serves every
 * later call, so setup must have connected first. Inventory queries and consumption run their
 * remote call on a new thread and post the result to the main looper, so their listeners run on
 * the main thread. A purchase takes two calls: launchPurchaseFlow stores the request code and
 * listener, and the activity's result must then be passed to handleActivityResult, which verifies
 * the signature before it reports a Purchase.
 */
package com.nortetix.car.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play billing service (in-app billing API version 3) for one-time products:
 * setup, inventory, the purchase flow and consumption. Every purchase is accepted only when its
 * signature verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Zero means success for the store's codes and for this helper's results alike;
	 * IabResult.isSuccess compares against it.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * These codes are made by the helper itself for failures the store does not report. They are
	 * negative so that one int field can carry either kind of code without a clash.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Passed on every remote call; setup succeeds only if the store supports this version for
	 * inapp items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * The background threads of queryInventoryAsync and consumeAsync post their listener calls
	 * through this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * On by default; logDebug writes only while this is true.
	 */
	private boolean debugLogging = true;
	/**
	 * Set when the service connects and cleared on disconnect or dispose; it is null until setup
	 * has connected.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * These hold the purchase in progress. handleActivityResult acts only while purchaseListener
	 * is non-null, so the default request code 0 matches nothing before a flow starts.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String message) {
		if (debugLogging) Log.d(TAG, message);
	}

	public IInAppBillingService getService() {
		return service;
	}

	/**
	 * When no service answers the store's bind intent, this reports code 3 at once and binds
	 * nothing. Otherwise the outcome arrives later, on the main thread, from onServiceConnected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// No matching service means the store is absent; connection stays null, so dispose does
		// not unbind.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				logDebug("Billing service connected.");
				// The service is kept even when the support check below fails; only the listener
				// learns of the failure.
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// The returned code reaches the listener unchanged: 0 gives a successful
					// setup, and any other code an error.
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The connection object stays, so dispose still unbinds it.
				service = null;
			}
		};
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if startSetup bound. Afterwards handleActivityResult returns false for every
	 * result, because the pending purchase listener is cleared.
	 */
	public void dispose() {
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Reads the owned inapp purchases in one getPurchases call with a null continuation token. It
	 * keeps only those whose signature verifies and hands the result and inventory to the listener
	 * on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						// The two lists are parallel: entry i of the signatures signs entry i of
						// the data.
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; i < data.size(); i++) {
							if (verifyPurchase(data.get(i), signatures.get(i))) {
								// A JSON failure here ends the loop; the listener then gets code
								// -1002 together with whatever purchases were added before it.
								inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
							} else {
								logDebug("Purchase signature verification failed, not added: " + data.get(i));
							}
						}
						result = new IabResult(response, "Inventory refresh successful.");
					} else {
						result = new IabResult(response, "Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// Copied into a final local so the posted Runnable can read it.
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the service for a buy intent and starts it. Success is reported later through
	 * handleActivityResult; failures that happen before the screen opens go straight to the
	 * listener with a null purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so that the result finds its listener whenever it
			// arrives.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a later result with the same request code is not taken as this
			// purchase's.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			// getBuyIntent is the only remote call, and it runs before the listener is stored, so
			// nothing needs clearing here.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Returns whether the result belonged to the purchase flow; if so, its listener is told. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so each flow reports once, even if the same
		// result is delivered again.
		purchaseListener = null;

		// A cancelled purchase screen may return no data at all.
		if (data == null) data = new Intent().putExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
		// A missing code counts as success, so an intent that holds only purchase data and a
		// signature still reaches the signature check.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The result code is checked first, so a cancelled screen reports -1005 whatever its
		// intent holds. With RESULT_OK but no intent, the substitute code -1002 fails the next
		// check.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (!verifyPurchase(purchaseData, signature)) {
			// Null purchase data or a null signature also fail here, because verifyPurchase
			// returns false for either.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				// Purchase parses the JSON; invalid JSON is reported as -1002 instead of being
				// thrown.
				listener.onIabPurchaseFinished(new IabResult(response, "Success."), new Purchase(purchaseData, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Consumes the purchase by its token on a new thread and posts the outcome, which names the
	 * sku, to the listener on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** Whether signature is the SHA1withRSA signature of signedData under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// Missing data or a missing signature fails without touching the crypto classes.
		if (signedData == null || signature == null) return false;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is decoded and built on every call; a malformed base64 key throws
			// IllegalArgumentException, which is caught below.
			verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The signature covers the bytes of the JSON text in the platform default charset.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// Android's Base64.decode throws this for malformed input, which counts as a failed
			// check.
			return false;
		}
	}
}

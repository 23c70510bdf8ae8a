package com.nortetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Reads what the plug-in sent to the game, from the log that the Unity stand-in writes. */
public final class UnityMessages {
	private UnityMessages() {
	}

	/** The messages sent so far to method of gameObject, in order. */
	public static List<String> sent(String gameObject, String method) {
		// For example, the line GameManager.OnInitFinish: 0 gives 0 for sent(GameManager,
		// OnInitFinish). The dot and colon keep object Game from matching GameManager.
		String prefix = gameObject + "." + method + ": ";
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
		}
		return messages;
	}

	/** What the stand-ins wrote to the log under tag, in order. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	/** Idles the main looper until method of gameObject is sent a message; returns the first. */
	public static String await(String gameObject, String method) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// Idling runs callbacks posted to the main looper, and the short sleep lets background
		// threads make progress. After 20 seconds without a message, the test fails.
		while (sent(gameObject, method).isEmpty()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("nothing sent to " + gameObject + "." + method);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Returns the first message ever sent, not the newest, so a second await for the same pair
		// returns at once unless the log was cleared.
		return sent(gameObject, method).get(0);
	}

	/** Installs the Play store's billing stand-in, as a device with the store has it. */
	public static void installStore(Application application) {
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
		// With the service and its intent filter registered, queryIntentServices in
		// IabHelper.startSetup returns a non-empty list.
		packageManager.addServiceIfNotPresent(store);
		packageManager.addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// bindService for this component then connects with the InAppBillingStore binder.
		shadowOf(application).setComponentNameAndServiceForBindService(store, new InAppBillingStore(application));
	}
}

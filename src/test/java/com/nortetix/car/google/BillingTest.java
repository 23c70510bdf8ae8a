/*
 * Drives MainActivity's billing entry points and checks the messages sent to the default object.
 * With the store installed, tests wait for setup to report 0; without it, every billing call
 * reports code 3. Purchases are finished by feeding activity results to the shadow, which
 * exercises the cancel, verification and request-code checks in IabHelper.handleActivityResult.
 */
package com.nortetix.car.google;

import static com.nortetix.UnityMessages.await;
import static com.nortetix.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.nortetix.UnityMessages;

import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The object that messages go to when the game has registered none.
	 */
	private static final String OBJ = "HongKongKit";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = MainActivity.getInstance();
	}

	private void initWithStore() throws InterruptedException {
		UnityMessages.installStore(RuntimeEnvironment.getApplication());
		// Setup completes on the main looper; await idles it until the setup code is sent.
		activity.InitGoogleBilling("coins");
		assertEquals("0", await(OBJ, "OnInitFinish"));
	}

	@Test
	public void initWithTheStoreQueriesTheSku() throws InterruptedException {
		initWithStore();
		// The test expects an empty inventory message for the queried sku.
		assertEquals("", await(OBJ, "onQueryInventoryFinished"));
	}

	@Test
	public void withoutTheStoreBillingIsUnavailable() throws Exception {
		activity.getCurrencyCode("coins");
		activity.InitGoogleBilling("coins");
		// No store is installed, so startSetup reports 3 without binding.
		assertEquals("3", await(OBJ, "OnInitFinish"));
		activity.DoBill("coins");
		activity.DoQuery("coins");
		activity.getCurrencyCode("coins");
		// Each billing call after the failed setup repeats its code. The currency queries, made
		// before and after init, send empty messages.
		assertEquals(Arrays.asList("3", "3"), sent(OBJ, "OnNoticeBillFail"));
		assertEquals(Arrays.asList("", ""), sent(OBJ, "OnQueryCurrencyCode"));
	}

	@Test
	public void currencyCodeIsTheLocales() throws Exception {
		initWithStore();
		activity.getCurrencyCode("coins");
		assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), sent(OBJ, "OnQueryCurrencyCode").get(0));
	}

	private ShadowActivity startPurchase() throws InterruptedException {
		initWithStore();
		activity.DoBill("coins");
		ShadowActivity shadow = shadowOf(activity);
		// DoBill starts the buy intent with RC_REQUEST, which the shadow records.
		assertEquals(MainActivity.RC_REQUEST, shadow.getLastIntentSenderRequest().requestCode);
		return shadow;
	}

	@Test
	public void cancelledPurchaseFails() throws InterruptedException {
		// RESULT_CANCELED with no intent takes the user-cancelled branch and gives one failure
		// message.
		startPurchase().callOnActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(1, sent(OBJ, "OnIabPurchaseFail").size());
	}

	@Test
	public void paidResultWithoutAValidSignatureFails() throws InterruptedException {
		// The response is 0 and the JSON parses, but the signature does not verify under the app
		// key, so -1003 is reported and no purchase finishes.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		startPurchase().callOnActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, paid);
		assertTrue(sent(OBJ, "OnIabPurchaseFail").get(0).contains("-1003"));
		assertEquals(Collections.emptyList(), sent(OBJ, "OnIabPurchaseFinished"));
	}

	@Test
	public void otherRequestCodesAndResultsAfterDestroyAreNotBilling() throws InterruptedException {
		ShadowActivity shadow = startPurchase();
		// 5001 is not the billing request code, so handleActivityResult returns false and nothing
		// is sent.
		shadow.callOnActivityResult(5001, Activity.RESULT_CANCELED, new Intent());
		assertEquals(Collections.emptyList(), sent(OBJ, "OnIabPurchaseFail"));
		controller.pause().stop().destroy();
		// Destroying the activity unbinds the one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// With the pending listener cleared, even a result carrying RC_REQUEST is not taken as
		// billing.
		shadow.callOnActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		assertEquals(Collections.emptyList(), sent(OBJ, "OnIabPurchaseFail"));
	}
}

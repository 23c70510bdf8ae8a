/*
 * Checks MainActivity's non-billing entry points through what they log or start: launch tracking,
 * message routing, sign-in state, analytics, sign-in and sharing, and game-service calls.
 * Connection steps are posted to the main looper, so tests call idle before expecting their
 * effects.
 */
package com.nortetix.car.google;

import static com.nortetix.UnityMessages.logs;
import static com.nortetix.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = MainActivity.getInstance();
	}

	/**
	 * Runs the tasks posted to the main looper, where connections complete.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchReportsTheOrganicInstallWithTheManifestKey() {
		// Launch alone sends one conversion message to the default object.
		assertEquals(Arrays.asList("{\"af_status\":\"Organic\"}"), sent("HongKongKit", "didReceiveConversionData"));
		assertEquals("sendTracking key=YOUR_APPSFLYER_DEV_KEY", logs("AppsFlyer").get(0));
	}

	@Test
	public void callbacksGoToTheRegisteredObject() {
		activity.RegisterRevU3DMsgObjName("Game");
		activity.DoQuery("coins");
		// DoQuery before InitGoogleBilling fails with -1, and only the registered object receives
		// it.
		assertEquals(Arrays.asList("-1"), sent("Game", "OnNoticeBillFail"));
		assertEquals(Collections.emptyList(), sent("HongKongKit", "OnNoticeBillFail"));
	}

	@Test
	public void resolutionStateSurvivesRecreation() {
		activity.LoginGoogle();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Bundle again = new Bundle();
		// The recreated activity is restored from the saved bundle and saves should_resolve as
		// true again, so the flag set by LoginGoogle survives recreation.
		Robolectric.buildActivity(MainActivity.class).setup(saved).saveInstanceState(again);
		assertTrue(again.getBoolean("should_resolve"));
	}

	@Test
	public void analyticsAndEventsReachTheirServices() {
		activity.tagEvent("race", "won");
		activity.appsflyerEvent("level", "3");
		// tagEvent logs the event name together with a map from that name to the value.
		assertEquals(Arrays.asList("tagEvent [race, {race=won}]"), logs("InMobiAnalytics"));
		assertTrue(logs("AppsFlyer").contains("sendTrackingWithEvent level=3"));
	}

	@Test
	public void loginConnectsAndLogoutDisconnects() {
		activity.LoginGoogle();
		idle();
		activity.LogoutGoogle();
		activity.LogoutGoogle();
		// There is only one entry after two logouts, because a second logout without a new login
		// logs nothing.
		assertEquals(Arrays.asList("clearDefaultAccount"), logs("Plus"));
		activity.LoginGoogle();
		idle();
		activity.DisconnectGoogle();
		activity.DisconnectGoogle();
		// Disconnecting clears the default account and revokes access, once per connection.
		assertEquals(Arrays.asList("clearDefaultAccount", "clearDefaultAccount", "revokeAccessAndDisconnect"), logs("Plus"));
	}

	@Test
	public void shareWaitsForTheConnection() {
		ShadowActivity shadow = shadowOf(activity);
		activity.GoogleShare("https://example.com/race");
		// Nothing starts until the connection completes on the main looper.
		assertNull(shadow.getNextStartedActivity());
		idle();
		Intent share = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.parse("https://example.com/race"), share.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));
	}

	@Test
	public void scoresAchievementsAndLeaderboards() {
		activity.CommitScore("best_drift", 4200L);
		activity.UnlockAchievement("first_win");
		assertEquals(Arrays.asList("submitScore best_drift 4200", "unlock first_win"), logs("Games"));
		activity.GetRankInfo();
		// The leaderboard screen is started for a result with request code 5001.
		assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void signInResolutionThenReconnects() {
		PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign_in"), PendingIntent.FLAG_IMMUTABLE);
		// A failure that carries a resolution starts it with request code 1.
		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		idle();
		activity.LogoutGoogle();
		// The logout entry shows that the client reconnected after the resolution result was
		// handled.
		assertEquals(Arrays.asList("clearDefaultAccount"), logs("Plus"));
	}
}

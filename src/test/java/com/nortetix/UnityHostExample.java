/*
 * Plays a whole session the way the game would: billing setup, inventory, currency, sign-in and a
 * score, then a voice recording that is played back and hashed. Each step waits on the main
 * looper, where the plug-in posts its work, and the results are read from the printed log instead
 * of being asserted.
 */
package com.nortetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nortetix.car.google.MainActivity;
import com.nortetix.diffupdate.U3DInstaller;
import com.nortetix.oggspeex.OggSpeexController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, which no registry serves: Android launches MainActivity on a device with
 * the Play store, then the game's scripts call the plug-in. Every log line is printed, the
 * messages sent to the game under the tag "Unity". Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playAsTheGame() throws Exception {
		ShadowLog.stream = System.out;
		// Installed before any billing call so that the bind in setup finds the store.
		UnityMessages.installStore(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(MainActivity.class).setup();

		MainActivity game = MainActivity.getInstance();
		game.RegisterRevU3DMsgObjName("GameManager");
		game.InitGoogleBilling("coins_100");
		UnityMessages.await("GameManager", "onQueryInventoryFinished");
		game.getCurrencyCode("coins_100");
		game.LoginGoogle();
		// Runs the sign-in work posted to the main looper before the score is sent.
		shadowOf(Looper.getMainLooper()).idle();
		game.CommitScore("best_drift", 4200);

		OggSpeexController.StartRecord();
		// Gives the recorder half a second of audio.
		Thread.sleep(500);
		OggSpeexController.StopRecord();
		String voice = UnityMessages.await("VoiceController", "OnRecordFinished");
		OggSpeexController.StartPlay(voice);
		UnityMessages.await("VoiceController", "OnPlayFinished");
		System.out.println("GetMD5ByPath(" + voice + ") = " + U3DInstaller.GetMD5ByPath(voice));
	}
}

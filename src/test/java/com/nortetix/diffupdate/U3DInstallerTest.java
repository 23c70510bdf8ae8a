/*
 * Exercises U3DInstaller's static entry points on real files: making a package from old.bin and
 * patch.bin, hashing, finding installed and downloaded packages, installing and app info. Patch
 * results come back to object Updater as a message of the form status|detail, and await idles the
 * main looper until it arrives.
 */
package com.nortetix.diffupdate;

import static com.nortetix.UnityMessages.await;
import static com.nortetix.UnityMessages.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.nortetix.car.google.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class U3DInstallerTest {
	/**
	 * The digest the made package must have; OLD_MD5 is old.bin's, used below as a wrong
	 * expectation.
	 */
	private static final String NEW_MD5 = "dc893d7af4a6fa222a573daef433ea76";
	private static final String OLD_MD5 = "82d36aedce6392ba95cc9c3f62782f82";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity activity;
	private String oldPkg;
	private String patch;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		oldPkg = getClass().getResource("/diffupdate/old.bin").getPath();
		patch = getClass().getResource("/diffupdate/patch.bin").getPath();
	}

	private String make(String patchPath, String md5) throws InterruptedException {
		// Writes into the temporary folder, so each test starts without a new.apk.
		U3DInstaller.makeNewPkgFromOldPkgAndDiff("Updater", oldPkg, patchPath, folder.getRoot() + "/new.apk", md5);
		return await("Updater", "onU3DInstaller");
	}

	@Test
	public void patchMakesTheNewPackageOffTheMainThread() throws Exception {
		final Thread main = Thread.currentThread();
		final boolean[] loggedOnMain = {false};
		// Any log write from the test thread sets the flag, which would catch patch work done on
		// the main thread.
		ShadowLog.stream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				if (Thread.currentThread() == main) loggedOnMain[0] = true;
			}
		});
		assertEquals("success|ok", make(patch, NEW_MD5));
		assertFalse(loggedOnMain[0]);
		// Reset so that later log output no longer goes to this stream.
		ShadowLog.stream = null;
		assertEquals(NEW_MD5, U3DInstaller.GetMD5ByPath(folder.getRoot() + "/new.apk"));
	}

	@Test
	public void wrongMd5IsReported() throws Exception {
		// With a wrong expected digest, the message carries the made file's actual digest.
		assertEquals("new_bundle_md5_error|" + NEW_MD5, make(patch, OLD_MD5));
	}

	@Test
	public void corruptPatchFails() throws Exception {
		File corrupt = folder.newFile("corrupt.patch");
		byte[] bytes = Files.readAllBytes(new File(patch).toPath());
		// The first half of a valid patch, which the test expects to fail as corrupt.
		Files.write(corrupt.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		assertEquals("make_new_bundle_failure|patch_corrupt", make(corrupt.getPath(), NEW_MD5));
	}

	@Test
	public void missingPatchFails() throws Exception {
		// A missing patch gets its own status, distinct from a corrupt one.
		assertEquals("diff_file_not_exist|error", make(folder.getRoot() + "/none.patch", NEW_MD5));
	}

	@Test
	public void md5OfFiles() {
		assertEquals(OLD_MD5, U3DInstaller.GetMD5ByPath(oldPkg));
		// A missing file gives an empty digest.
		assertEquals("", U3DInstaller.GetMD5ByPath(folder.getRoot() + "/none"));
	}

	@Test
	public void installedPackageIsFound() throws IOException {
		activity.getApplicationInfo().sourceDir = oldPkg;
		// When sourceDir names an existing file, the answer is 1, its path and its digest, joined
		// by bars.
		assertEquals("1|" + oldPkg + "|" + OLD_MD5, U3DInstaller.GetIsExistsAPK());
		File bundle = new File(folder.newFolder("game-2"), "pkg.apk");
		bundle.createNewFile();
		// The identifier acts as a prefix of the folder name: root/game finds root/game-2/pkg.apk,
		// while root/other finds nothing.
		assertEquals(bundle.getPath(), U3DInstaller.checkBundleExistByIdentifier(folder.getRoot() + "/game"));
		assertNull(U3DInstaller.checkBundleExistByIdentifier(folder.getRoot() + "/other"));
	}

	@Test
	public void installShowsAToastOrStartsTheInstaller() {
		U3DInstaller.installNewPackage(folder.getRoot() + "/none.apk");
		shadowOf(Looper.getMainLooper()).idle();
		// A missing file shows its path in a toast instead of starting the installer.
		assertEquals(folder.getRoot() + "/none.apk", ShadowToast.getTextOfLatestToast());
		U3DInstaller.installNewPackage(oldPkg);
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file://" + oldPkg), install.getData());
	}

	@Test
	public void appInfoAndFreeSpace() {
		U3DInstaller.queryAppInfo();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("packageName = com.nortetix.car.googleis in /data/app", logs("U3DInstaller").get(0));
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 20);
		// The stats are 100 total, 50 free and 20 available blocks; the expected size counts the
		// 20 available blocks, not the free ones.
		assertEquals(20L * ShadowStatFs.BLOCK_SIZE, U3DInstaller.GetAvalibleSize());
	}
}

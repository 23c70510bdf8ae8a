/*
 * Lets Unity game code rebuild an updated APK from the installed one plus a binary diff, check it
 * and hand it to the system installer. makeNewPkgFromOldPkgAndDiff does its checks, patching and
 * MD5 comparison on a background thread. It sends every outcome to a Unity GameObject as a single
 * "status|detail" string through sendMessageToUnity. installNewPackage posts the install intent to
 * the main looper. The other static helpers answer synchronously with strings or numbers: where
 * the running APK lives and its MD5, the MD5 of any path, candidate APK locations, and free bytes
 * on the data partition. The only shared state is UnityPlayer.currentActivity, which several
 * methods read.
 */
package com.nortetix.diffupdate;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class U3DInstaller {

    static {
        // Loading runs once, during class initialization and before any method here executes. If
        // the native library cannot be found, class initialization fails with UnsatisfiedLinkError
        // and every method becomes unusable.
        System.loadLibrary("diffupdate");
    }

    /**
     * Returns as soon as the work is posted. The try/catch here only covers creating the Handler
     * and posting, so exceptions thrown later inside run() are not caught by it.
     */
    public static void installNewPackage(final String pkgName) {

        try
        {
            final String TAG = "U3DInstaller";


            // A Handler bound to the main looper makes the toast and startActivity run on the UI
            // thread, whichever thread Unity calls from.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable r = new Runnable()
            {
                public void run()
                {


                    File pkgFile = new File(pkgName);
                    // When the path does not exist, the user only sees a toast showing that path
                    // and no intent is sent.
                    if(!pkgFile.exists())
                    {
                        Toast.makeText(UnityPlayer.currentActivity, pkgName, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + pkgFile.toString()), "application/vnd.android.package-archive");
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            };

            mainHandler.post(r);

            Log.i(TAG, "");

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("U3DInstaller", e.getMessage(), e);
        }

    }

    /**
     * Delivers message to the method bindMethod on the Unity GameObject with the given name; every
     * callback in this class uses the method name onU3DInstaller.
     */
    private static void sendMessageToUnity(String GameObjectName, String bindMethod, String message) {

        UnityPlayer.UnitySendMessage(GameObjectName, bindMethod, message);

    }

    /**
     * Probes four candidate paths in fixed order and returns the first that exists, or null if
     * none does. For "a.b" it tries "/data/app/a.b-1.apk", "/data/app/a.b-2.apk", "a.b-1.apk" and
     * "a.b-2/pkg.apk". The last two take the argument itself as a path prefix.
     */
    public static String checkBundleExistByIdentifier(String bundleIdentifier) {
        StringBuffer sb = new StringBuffer();
        String bundleAbsolutePath = sb.append("/data/app/").append(bundleIdentifier).append("-1.apk").toString();
        File bundleFile = new File(bundleAbsolutePath);
        if(bundleFile.exists())
        {
            return bundleAbsolutePath;
        }
        else
        {
            // Clears the shared StringBuffer before building the next candidate; without this the
            // new path would be appended to the previous one.
            sb.setLength(0);
            bundleAbsolutePath = sb.append("/data/app/").append(bundleIdentifier).append("-2.apk").toString();
            File bundleFile2 = new File(bundleAbsolutePath);
            if(bundleFile2.exists())
            {
                return bundleAbsolutePath;
            }
            else
            {
                sb.setLength(0);
                bundleAbsolutePath = sb.append(bundleIdentifier).append("-1.apk").toString();
                File bundleFile3 = new File(bundleAbsolutePath);
                if(bundleFile3.exists())
                {
                    return bundleAbsolutePath;
                }
                else
                {
                    sb.setLength(0);
                    bundleAbsolutePath = sb.append(bundleIdentifier).append("-2/pkg.apk").toString();
                    File bundleFile4 = new File(bundleAbsolutePath);
                    if(bundleFile4.exists())
                    {
                        return bundleAbsolutePath;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Returns at once and does the work on a new thread, so the result only ever arrives through
     * onU3DInstaller on GameObjectName. The checks run in order: diff exists, diff readable, old
     * path non-null, old APK readable. Only then is the patch applied and the MD5 compared, and
     * the first failing check ends the run with its own status.
     */
    public static void makeNewPkgFromOldPkgAndDiff(final String GameObjectName, final String oldBundleAbsolutePath, final String diffFileName, final String newBundleAbsolutePath, final String newBundleMD5)
    {
        try
        {

            final String TAG = "U3DInstaller";

            Runnable r = new Runnable()
            {
                public void run()
                {

                    Log.i("Unity", "begin bundle making");

                    File diffFile = new File(diffFileName);
                    if(!diffFile.exists())
                    {
                        String errMsg = "diff_file_not_exist|error";
                        Log.e(TAG, errMsg);
                        sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                        return;
                    }

                    if(!diffFile.canRead())
                    {
                        String errMsg = "diff_file_can_not_read|error";
                        Log.e(TAG, errMsg);
                        sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                        return;
                    }

                    if(oldBundleAbsolutePath == null)
                    {
                        // Because the path is null here, the detail part of the message is the
                        // text "null".
                        String errMsg = "old_bundle_path_is_empty|" + oldBundleAbsolutePath;
                        Log.e(TAG, errMsg);
                        sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                        return;
                    }

                    File oldBundleFile = new File(oldBundleAbsolutePath);
                    // canRead also returns false when the file does not exist, so a missing old
                    // APK reports this same status.
                    if(!oldBundleFile.canRead())
                    {
                        String errMsg = "old_bundle_can_not_be_read|error";
                        Log.e(TAG, errMsg);
                        sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                        return;
                    }

                    DiffUpdateTool tool = new DiffUpdateTool();
                    // Arguments go in the order diff, old APK, output path, and the patched
                    // package is written to newBundleAbsolutePath.
                    boolean made = tool.MakeNewPackFromPatchAndOldPack(diffFileName, oldBundleAbsolutePath, newBundleAbsolutePath);

                    if(made) {
                        File newBundleFile = new File(newBundleAbsolutePath);
                        MD5Checker checker = new MD5Checker();
                        try {
                            String md5Str = checker.getFileMD5String(newBundleFile);
                            // Compared ignoring case, so an expected hash that differs from the
                            // computed one only in letter case still counts as success.
                            if(md5Str.equalsIgnoreCase(newBundleMD5))
                            {
                                String errMsg = "success|ok";
                                Log.i(TAG, errMsg);
                                sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                            }
                            else {
                                // The detail carries the computed hash, so the caller can log it
                                // or compare it against the expected value.
                                String errMsg = "new_bundle_md5_error|" + md5Str;
                                sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                                Log.i(TAG, errMsg);
                            }

                        } catch (IOException e) {
                            String errMsg = "get_new_bundle_md5_exception|" + e.getMessage();
                            Log.e(TAG, errMsg);
                            sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                        }
                    }
                    else
                    {
                        // The detail is whatever explanation DiffUpdateTool gives for the failed
                        // patch.
                        String errMsg = "make_new_bundle_failure|" + tool.GetReturnMessage();
                        Log.e(TAG, errMsg);
                        sendMessageToUnity(GameObjectName, "onU3DInstaller", errMsg);
                    }
                }

            };


            // The outer catch only sees failures in creating or starting the thread; exceptions
            // inside run(), other than the IOException from hashing, are not reported to Unity.
            new Thread(r).start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("U3DInstaller", e.getMessage(), e);
            sendMessageToUnity(GameObjectName, "onU3DInstaller", "exception|" + e.getMessage());
        }


    }


    /**
     * Returns "0" when there is no activity, the app is a system app, its APK file is missing, or
     * any exception occurs. Otherwise it returns "1|<sourceDir>|<md5 of that file>".
     */
    public static String GetIsExistsAPK()
    {
        try
        {

            if(UnityPlayer.currentActivity == null)
                return "0";
            ApplicationInfo appInfo = UnityPlayer.currentActivity.getApplicationInfo();
            // Tests the FLAG_SYSTEM bit of the application flags; system apps are reported as "0"
            // without being hashed.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) // system app
                return "0";

            File pkgFile = new File(appInfo.sourceDir);
            if(!pkgFile.exists())
            {
                Log.i("Unity", "packageName = " + appInfo.packageName + "is not in " + appInfo.sourceDir);
                return "0";
            }
            Log.i("Unity", "packageName = " + appInfo.packageName + appInfo.sourceDir);
            MD5Checker checker = new MD5Checker();
            String md5Str = checker.getFileMD5String(pkgFile);
            return "1|" + appInfo.sourceDir + "|" + md5Str;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("U3DInstaller", e.getMessage(), e);
            return "0";
        }

    }

    /**
     * An empty string is the only failure signal; the exception is logged and not passed on.
     */
    public static String GetMD5ByPath(String AbsolutePath)
    {
        File file = new File(AbsolutePath);
        MD5Checker checker = new MD5Checker();
        try {
            return checker.getFileMD5String(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("U3DInstaller", e.getMessage(), e);
        }
        return "";
    }


    /**
     * Posts a scan of the installed packages to the UI thread and returns nothing; its only effect
     * is log output. It skips entries with a null package name and system apps, and logs each
     * remaining package whose "/data/app/<name>.apk" file does not exist.
     */
    public static void queryAppInfo() {

        try
        {
            final String TAG = "U3DInstaller";


            Runnable r = new Runnable()
            {
                public void run()
                {

                    List<PackageInfo> packs = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(0);
                    int pkg_count = packs.size();

                    for (int i = 0; i < pkg_count; i++) {
                        PackageInfo p = packs.get(i);
                        if (p.packageName == null)
                            continue;

                        ApplicationInfo appInfo = p.applicationInfo;
                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) // system app
                            continue;

                        String pkgFilePath = "/data/app/" + p.packageName + ".apk";
                        File pkgFile = new File(pkgFilePath);
                        if(!pkgFile.exists())
                        {
                            Log.i(TAG, "packageName = " + p.packageName + "is in /data/app");
                        }
                    }
                }
            };


            // runOnUiThread runs the scan immediately if called on the UI thread; otherwise it is
            // queued there.
            UnityPlayer.currentActivity.runOnUiThread(r);

            Log.i(TAG, "");

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("U3DInstaller", e.getMessage(), e);
        }

    }


    /**
     * Free bytes for the app are available block count times block size on the data directory's
     * filesystem. For example, 4096-byte blocks × 1000 available blocks gives 4,096,000. Both
     * values are held as long before multiplying, so the product does not overflow int.
     */
    public static long GetAvalibleSize() {
        File path = Environment.getDataDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long availableBlocks = sf.getAvailableBlocks();
        return blockSize*availableBlocks;
    }

}

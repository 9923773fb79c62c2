/*
 * Device and package queries with results cached in statics: the app's version name, the screen
 * size stored once into AppState, and whether a new file can be created at the external storage
 * root. isSdcardWritable probes the disk only until a result is recorded. canWriteSdcard probes
 * every time and refreshes that cache.
 */
package com.norrenor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Date;

public class DeviceUtil {
    private static boolean sdcardChecked;
    private static boolean sdcardWritable;

    public static String getVersionName(Context context) {
        // Returns an empty string for a null context or when the package lookup throws.
        if (context == null) return "";
        PackageManager pm = context.getPackageManager();
        String result = "";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            result = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // unlikely to happen
        }
        return result;
    }

    /**
     * 获得屏幕宽高， 存于AppState中以备之后使用
     */
    public static void initScreenSize(Activity activity) {
        // Measures only while a dimension is still 0, so later calls keep the first values even if
        // the orientation changes.
        if (AppState.screenWidth == 0 || AppState.screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            AppState.screenHeight = dm.heightPixels;
            AppState.screenWidth = dm.widthPixels;
        }
    }

    public static synchronized boolean canWriteSdcard() {
        boolean result = false;
        try {
            // The millisecond timestamp makes an existing file with this name unlikely.
            // createNewFile returns false if one exists, and any exception also leaves result
            // false.
            String tmpFile = android.os.Environment.getExternalStorageDirectory() + "/" + new Date().getTime() + ".test";
            File testFile = new File(tmpFile);
            result = testFile.createNewFile();
            // 删除测试文件
            testFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so a failed probe is cached as not writable.
            sdcardChecked = true;
            sdcardWritable = result;
        }
        return result;
    }

    public static boolean isSdcardWritable() {
        if (!sdcardChecked) {
            sdcardWritable = canWriteSdcard();
            sdcardChecked = true;
        }
        return sdcardWritable;
    }
}

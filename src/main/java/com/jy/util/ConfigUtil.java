package com.jy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.arcsoft.face.FaceFeature;

/**
 * Values the screens hand to MainActivity, and the installed package's version.
 */
public class ConfigUtil {
    // Photo of the last screen as base64, read and cleared by MainActivity.
    public static String image_base64 = "";
    // File of the last recorded video, empty when none was recorded.
    public static String video_path = "";
    // Face registered through facereg, null until one is extracted.
    public static FaceFeature faceFeature;

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What the server and the update check learn of the app and the device.
 */
public final class AppInfo {

    private AppInfo() {
    }

    private static PackageInfo packageInfo(final Context context, final PackageManager manager) {
        try {
            return manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(final Context context, final PackageManager manager) {
        return String.valueOf(manager.getApplicationLabel(context.getApplicationInfo()));
    }

    public static String getAppVersion(final Context context, final PackageManager manager) {
        PackageInfo info = packageInfo(context, manager);
        return info == null ? "" : String.valueOf(info.versionName);
    }

    /**
     * The app's version name with its version code, so that any new build counts as an update.
     */
    public static String getDetailedVersion(final Context context, final PackageManager manager) {
        PackageInfo info = packageInfo(context, manager);
        return info == null ? "" : info.versionName + "(" + info.versionCode + ")";
    }

    public static String getSpecificPlatform() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}

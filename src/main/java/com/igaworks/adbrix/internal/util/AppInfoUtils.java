/*
 * Reads the app's package name, its installer and its version name through the PackageManager.
 */
package com.igaworks.adbrix.internal.util;

import android.content.Context;

public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The package of the store that installed the app, or null when it is not known.
     */
    @SuppressWarnings("deprecation")
    public static String getInstaller(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}

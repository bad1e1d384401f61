/*
 * Static readers of android.os.Build fields and of the current Resources' configuration and
 * display metrics. Each call reads the values again, and nothing is cached.
 */
package com.igaworks.adbrix.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * What the build and the screen tell about the device.
 */
public final class BuildIdUtil {

    private BuildIdUtil() {
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isEmulator(Context context) {
        // A heuristic: a fingerprint that starts with generic, a model containing Emulator, or a
        // product containing sdk marks the device as an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen size class, so LARGE and XLARGE count as a tablet while SMALL and
        // NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        // Pixel sizes come from the current display metrics, which follow the current
        // configuration.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Locale getLocale(Context context) {
        // Takes the first locale of the configuration's list; Configuration.getLocales needs API
        // level 24 or later.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * "widthxheight" in pixels, e.g. "1080x2340".
     */
    public static String getDeviceResolution(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}

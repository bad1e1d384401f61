/*
 * Wraps a system-service lookup for telephony and a file-based check for root.
 */
package com.igaworks.adbrix.internal.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;

public final class ContextUtils {

    private ContextUtils() {
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * True when an su binary sits in one of the usual places.
     */
    public static boolean isRooted(Context context) {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            // Returns true at the first path that exists; only these three paths are ever checked.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Checks an intent for a link carrying abx_tid, returns its Uri, and detects repeats by comparing
 * abx_tid values.
 */
package com.igaworks.adbrix.internal.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads an app deep link, a link whose query has abx_tid, from an intent.
 */
public final class DeeplinkUtil {

    private DeeplinkUtil() {
    }

    public static boolean hasDeeplink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // isHierarchical is tested first because getQueryParameter throws on an opaque URI such as
        // mailto:.
        return uri != null && uri.isHierarchical() && uri.getQueryParameter("abx_tid") != null;
    }

    /**
     * The intent's data. With hierarchicalOnly, an opaque link, whose query can't be read, gives
     * null.
     */
    public static Uri getDeeplinkUri(Intent intent, boolean hierarchicalOnly) {
        // Expects a non-null intent, unlike hasDeeplink, which accepts null.
        Uri uri = intent.getData();
        if (uri == null || (hierarchicalOnly && !uri.isHierarchical())) {
            return null;
        }
        return uri;
    }

    /**
     * A link is a duplicate when it carries the abx_tid that was last accepted.
     */
    public static boolean isDuplicateDeeplink(String deeplink, String abxTid, Boolean usedAbxApplink, String lastAbxTid) {
        // A null abxTid is never a duplicate, so a link without abx_tid always passes.
        return abxTid != null && abxTid.equals(lastAbxTid);
    }
}

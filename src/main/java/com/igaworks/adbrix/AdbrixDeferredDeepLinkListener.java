/*
 * Callback through which the app handles a deferred deep link itself, receiving a Context and the
 * parsed AdbrixDeepLink.
 */
package com.igaworks.adbrix;

import android.content.Context;

/**
 * Receives the deferred deep link instead of the SDK launching it, once
 * {@link Adbrix#blockDeferredDeepLinkLaunch(AdbrixDeferredDeepLinkListener)} was called.
 */
public interface AdbrixDeferredDeepLinkListener {
    void onDeferredDeepLinkReceived(Context context, AdbrixDeepLink deepLink);
}

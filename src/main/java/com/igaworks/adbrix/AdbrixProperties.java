/*
 * Static pass-throughs to the settings of the Adbrix singleton. Each one reads from
 * Adbrix.getInstance() at the moment it is called, and this class holds no state of its own.
 */
package com.igaworks.adbrix;

/**
 * Read-only view of the settings that Adbrix holds, for the internal classes outside its package.
 */
public final class AdbrixProperties {

    /**
     * Private so the class is only ever used through its static accessors.
     */
    private AdbrixProperties() {
    }

    public static String getApplicationKey() {
        return Adbrix.getInstance().getAppKey();
    }

    /**
     * The secret key is also the input from which CipherUtils derives the request body encryption
     * key.
     */
    public static String getSecretKey() {
        return Adbrix.getInstance().getSecretKey();
    }

    public static boolean isCollectGoogleAdvertisingId() {
        return Adbrix.getInstance().isCollectGoogleAdvertisingId();
    }

    public static AdbrixDeferredDeepLinkListener getDeferredDeepLinkListener() {
        return Adbrix.getInstance().getDeferredDeepLinkListener();
    }

    public static boolean isDeferredDeepLinkLaunchBlocked() {
        return Adbrix.getInstance().isDeferredDeepLinkLaunchBlocked();
    }
}

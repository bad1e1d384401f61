/*
 * Initializes the Adbrix SDK from manifest meta-data when the app process starts, since a
 * ContentProvider's onCreate runs before Application.onCreate. It serves no data, and every query
 * and mutation method is a stub. onCreate needs the application and both keys, reads optional
 * logging and advertising-ID flags, builds an AdbrixConfig and calls Adbrix.init. It then sets
 * deferred deep link blocking, registers the listener and marks the AdbrixUnityBridge singleton so
 * Unity-side init and lifecycle registration do not repeat that work.
 */
package com.igaworks.adbrix.unity;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixBridge;
import com.igaworks.adbrix.AdbrixConfig;

public class AdbrixUnityInitProvider extends ContentProvider {

    private static final String LOG_TAG = "abx_AdbrixUnityInitProvider";
    private static final String VERSION = "1.0.2";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.i(LOG_TAG, "Unity Extension for Adbrix SDK Version: " + VERSION);
        Application app;
        try {
            // The cast throws when the provider's context is not an Application, and that case is
            // handled as a failure below.
            app = (Application) getContext();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "can't cast from content provider's context to application", e);
            // Each failure path still returns true, so the provider counts as loaded and the
            // problem is only logged.
            return true;
        }

        if (app == null) {
            Log.e(LOG_TAG, "application is null");
            return true;
        }

        ApplicationInfo ai;
        try {
            // GET_META_DATA is required for metaData to be filled in, because without it metaData
            // is null.
            ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "", e);
            return true;
        }

        if (ai.metaData == null) {
            Log.e(LOG_TAG, "meta data is null");
            return true;
        }

        String appKey = ai.metaData.getString("com.igaworks.adbrix.unity.applicationKey");
        if (appKey == null || appKey.isEmpty()) {
            Log.e(LOG_TAG, "appKey is null or empty");
            return true;
        }

        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.applicationKey: " + appKey);
        String secretKey = ai.metaData.getString("com.igaworks.adbrix.unity.secretKey");
        if (secretKey == null || secretKey.isEmpty()) {
            Log.e(LOG_TAG, "secretKey is null or empty");
            return true;
        }

        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.secretKey: ****");
        // Missing keys fall back to false or 0. A value stored with another type, such as a log
        // level written as a string, also yields the default through Bundle's getters.
        boolean collectGoogleAdvertisingId = ai.metaData.getBoolean("com.igaworks.adbrix.unity.collectGoogleAdvertisingId", false);
        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.collectGoogleAdvertisingId: " + collectGoogleAdvertisingId);
        boolean logEnable = ai.metaData.getBoolean("com.igaworks.adbrix.unity.androidLogEnable", false);
        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.androidLogEnable: " + logEnable);
        int logLevel = ai.metaData.getInt("com.igaworks.adbrix.unity.androidLogLevel", 0);
        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.androidLogLevel: " + logLevel);

        AdbrixConfig config = new AdbrixConfig.Builder()
                .setLogLevel(logLevel)
                .setLogEnable(logEnable)
                .setCollectGoogleAdvertisingId(collectGoogleAdvertisingId)
                .build();

        Adbrix.getInstance().init(app, appKey, secretKey, config);

        boolean isBlockDeferredDeepLinkLaunch = ai.metaData.getBoolean("com.igaworks.adbrix.unity.isBlockDeferredDeepLinkLaunch", false);
        Log.i(LOG_TAG, "com.igaworks.adbrix.unity.isBlockDeferredDeepLinkLaunch: " + isBlockDeferredDeepLinkLaunch);
        // The blocking flag is set on AdbrixBridge before the listener is registered on the next
        // line.
        AdbrixBridge.getInstance().setBlockDeferredDeepLinkLaunchInvoked(isBlockDeferredDeepLinkLaunch);
        AdbrixBridge.getInstance().registerAdbrixDeferredDeepLinkListener(0L);
        AdbrixUnityBridge.getInstance().setIsUsingInitProvider(true);
        // Marking lifecycle registration as done makes
        // AdbrixUnityBridge.registerActivityLifecycleCallbacks return without registering
        // anything.
        AdbrixUnityBridge.getInstance().setIsActivityLifecycleRegistered(true);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

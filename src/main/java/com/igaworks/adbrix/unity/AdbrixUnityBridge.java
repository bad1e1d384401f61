/*
 * Exposes Adbrix SDK calls to Unity through one shared instance and forwards each call to
 * AdbrixBridge. Deferred deep link results reach an AdbrixUnityCallback as JSON strings, and
 * generic messages are Base64-encoded before AdbrixBridge.invoke. Its public flags are shared with
 * AdbrixUnityInitProvider. Once that provider has initialized the SDK and set both flags, init
 * skips registering the deep link listener and registerActivityLifecycleCallbacks returns early.
 */
package com.igaworks.adbrix.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.igaworks.adbrix.AdbrixActivityLifecycleCallbacks;
import com.igaworks.adbrix.AdbrixBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class AdbrixUnityBridge {

    private static final String LOG_TAG = "abx_AdbrixUnityBridge";
    public static final String VERSION = "1.0.2";

    /**
     * Non-null only between a successful registerActivityLifecycleCallbacks and the matching
     * unregister, because unregistering needs this same object.
     */
    public AdbrixActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * True after registration or when the init provider sets it, and while true
     * registerActivityLifecycleCallbacks does nothing.
     */
    public boolean isActivityLifecycleRegistered;
    /**
     * Set by the init provider, which registers the deferred deep link listener itself, so both
     * init overloads then skip that registration.
     */
    public boolean isUsingInitProvider;

    public AdbrixUnityBridge() {
        Log.i(LOG_TAG, "Unity Extension for Adbrix SDK Version: " + VERSION);
    }

    public static AdbrixUnityBridge getInstance() {
        return Singleton.instance;
    }

    public void blockDeferredDeepLinkLaunch(AdbrixUnityCallback callback) {
        Log.i(LOG_TAG, "blockDeferredDeepLinkLaunch");
        AdbrixBridge.getInstance().blockDeferredDeepLinkLaunch(new AdbrixBridge.AdbrixDeferredDeepLinkCallback() {
            @Override
            public void onCallback(int status, String deepLink) {
                if (callback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("result", status);
                    json.put("deepLink", deepLink);
                    callback.onCallback(json.toString());
                } catch (JSONException e) {
                    Log.w(LOG_TAG, e);
                }
            }
        });
    }

    public void init(Context context, String applicationKey, String secretKey) {
        Log.i(LOG_TAG, "init() applicationKey: " + applicationKey + " secretKey: ****");
        AdbrixBridge.getInstance().init(context, applicationKey, secretKey);
        // Registers the listener only for manual initialization, since the init provider has
        // already registered it.
        if (!isUsingInitProvider) {
            AdbrixBridge.getInstance().registerAdbrixDeferredDeepLinkListener(0L);
        }
    }

    public void init(Context context, String applicationKey, String secretKey, String config) {
        Log.i(LOG_TAG, "init() applicationKey: " + applicationKey + " secretKey: ****" + " config: " + config);
        AdbrixBridge.getInstance().init(context, applicationKey, secretKey, config);
        if (!isUsingInitProvider) {
            AdbrixBridge.getInstance().registerAdbrixDeferredDeepLinkListener(0L);
        }
    }

    public String invokeWithEncoding(String messageJson) {
        Log.i(LOG_TAG, "invokeWithEncoding() message: " + messageJson);
        if (TextUtils.isEmpty(messageJson)) {
            Log.d(LOG_TAG, "messageJson is null or empty");
            return null;
        }
        String base64EncodedData = null;
        try {
            // With only NO_PADDING set, trailing '=' is omitted but long output is still wrapped
            // with newlines. For example, "{}" encodes to "e30" rather than "e30=".
            base64EncodedData = new String(Base64.encode(messageJson.getBytes("UTF-8"), Base64.NO_PADDING));
        } catch (UnsupportedEncodingException e) {
            Log.w(LOG_TAG, e);
        }
        return AdbrixBridge.getInstance().invoke(base64EncodedData);
    }

    public void registerActivityLifecycleCallbacks(Activity activity) {
        Log.i(LOG_TAG, "registerActivityLifecycleCallbacks");
        if (activity == null) {
            Log.w(LOG_TAG, "activity is null");
            return;
        }

        // The checks run in order: no activity, already registered (possibly by the init
        // provider), then leftover callbacks. Each one logs and returns without registering.
        if (isActivityLifecycleRegistered) {
            Log.w(LOG_TAG, "activityLifecycleCallback is already registered");
            return;
        }

        if (lifecycleCallbacks != null) {
            Log.w(LOG_TAG, "lifecycleCallbacks is not null");
            return;
        }

        lifecycleCallbacks = new AdbrixActivityLifecycleCallbacks();
        // Activity.registerActivityLifecycleCallbacks exists only from Android Q (API 29), where
        // it watches this activity alone. Earlier versions fall back to application-wide
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        else {
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // The session is started explicitly because the activity has already passed the lifecycle
        // events that came before registration.
        AdbrixBridge.getInstance().startSession(activity);
        isActivityLifecycleRegistered = true;
    }

    public void setIsActivityLifecycleRegistered(boolean isActivityLifecycleRegistered) {
        this.isActivityLifecycleRegistered = isActivityLifecycleRegistered;
    }

    public void setIsUsingInitProvider(boolean isUsingInitProvider) {
        this.isUsingInitProvider = isUsingInitProvider;
    }

    public void unregisterActivityLifecycleCallbacks(Activity activity) {
        Log.i(LOG_TAG, "unregisterActivityLifecycleCallbacks");
        if (lifecycleCallbacks == null) {
            Log.w(LOG_TAG, "lifecycleCallbacks is null");
            return;
        }

        // Mirrors the branch used at registration, so the callbacks are removed from the same
        // registry they were added to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        else {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Clearing both fields lets a later registerActivityLifecycleCallbacks call register
        // again.
        lifecycleCallbacks = null;
        isActivityLifecycleRegistered = false;
    }

    // on-demand holder idiom
    public static class Singleton {
        /**
         * Built when Singleton is first loaded by getInstance, and JVM class initialization makes
         * sure it is constructed once.
         */
        public static final AdbrixUnityBridge instance = new AdbrixUnityBridge();
    }
}

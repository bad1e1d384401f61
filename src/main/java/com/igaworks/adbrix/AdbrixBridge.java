/*
 * Exposes SDK operations to a script or engine host: initialisation with an optional JSON config,
 * session start and end, and a JavaScript-callable invoke that routes JSON messages to logEvent,
 * enableSDK or disableSDK. It also handles deferred deep links.
 * registerAdbrixDeferredDeepLinkListener installs a listener on Adbrix. When a link arrives, a
 * delayed job either hands it to the stored callback, if blockDeferredDeepLinkLaunch set the flag,
 * or launches the saved link. The flag and callback are volatile because the host thread writes
 * them and the executor job reads them. Saved link, result, timestamp and package name come from
 * Adbrix's Preference, so the deep link methods do nothing until Adbrix is initialised.
 */
package com.igaworks.adbrix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.igaworks.adbrix.constants.ABDeepLinkResult;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.JsonConverter;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AdbrixBridge {

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches Singleton, and the JVM's
     * class initialisation makes that creation thread-safe.
     */
    private static class Singleton {
        private static final AdbrixBridge INSTANCE = new AdbrixBridge();
    }

    public static AdbrixBridge getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Set once by registerAdbrixDeferredDeepLinkListener. Once it is non-null, later registrations
     * return early.
     */
    private AdbrixDeferredDeepLinkListener deferredDeepLinkListener;
    /**
     * Written by blockDeferredDeepLinkLaunch and setBlockDeferredDeepLinkLaunchInvoked, and read
     * inside the delayed executor job.
     */
    private volatile boolean blockDeferredDeepLinkLaunchInvoked;

    public interface AdbrixDeferredDeepLinkCallback {
        /**
         * result is an ABDeepLinkResult int value. deeplink may be null when nothing was saved.
         */
        public void onCallback(int result, String deeplink);
    }

    /**
     * Stored only when no link was registered today. The delayed job then delivers a
     * later-arriving link to it.
     */
    private volatile AdbrixDeferredDeepLinkCallback deferredDeepLinkCallback;

    private AdbrixBridge() {
        // empty constructor
    }

    public interface AdbrixBridgeCallback {
        void onCallback(String message);
    }

    /**
     * Keys that init reads from the config JSON, and that AdbrixConfig.toString writes back.
     */
    public static final String KEY_INIT_CONFIG_LOG_ENABLE = "android_log_enable";
    public static final String KEY_INIT_CONFIG_LOG_LEVEL = "android_log_level";
    public static final String KEY_INIT_CONFIG_COLLECT_GOOGLE_ADVERTISING_ID = "android_collect_google_advertising_id";

    /**
     * Top-level keys of a message parsed by invoke.
     */
    public static final String KEY_STRING_CLASS_NAME = "className";
    public static final String KEY_STRING_METHOD_NAME = "methodName";
    public static final String KEY_OBJECT_METHOD_PARAM = "methodParam";

    /**
     * Keys inside methodParam. logEvent reads args1 as the event name and args2 as the parameter
     * object.
     */
    public static final String KEY_ANY_METHOD_ARGS_1 = "args1";
    public static final String KEY_ANY_METHOD_ARGS_2 = "args2";
    public static final String KEY_ANY_METHOD_ARGS_3 = "args3";
    public static final String KEY_ANY_METHOD_ARGS_4 = "args4";
    public static final String KEY_ANY_METHOD_ARGS_5 = "args5";

    /**
     * activateDebugMode is called with the same activity on every startSession, before the session
     * starts.
     */
    public void startSession(Activity activity) {
        Adbrix.getInstance().activateDebugMode(activity);
        Adbrix.getInstance().startSession(activity);
    }

    public void endSession(Activity activity) {
        Adbrix.getInstance().endSession(activity);
    }

    /**
     * An empty context logs a warning and skips init entirely. Otherwise Adbrix starts with no
     * config.
     */
    public void init(Context context, String appKey, String secretKey) {
        if (ObjectUtils.isEmpty(context)) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", "context is null");
            return;
        }
        Adbrix.getInstance().init(context, appKey, secretKey, null);
    }

    /**
     * A missing or unparseable config falls back to a plain init with a null config. Only keys
     * present in the JSON are set on the builder, and the rest keep AdbrixConfig defaults. For
     * example, {"android_log_enable":true} sets logging on, leaves the level at Log.DEBUG and
     * keeps advertising-id collection on.
     */
    public void init(Context context, String appKey, String secretKey, String adbrixConfigJson) {
        if (ObjectUtils.isEmpty(context)) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", "context is null");
            return;
        }

        if (ObjectUtils.isEmpty(adbrixConfigJson)) {
            Adbrix.getInstance().init(context, appKey, secretKey, null);
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(adbrixConfigJson);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", e);
        }

        if (jsonObject == null) {
            Adbrix.getInstance().init(context, appKey, secretKey, null);
            return;
        }

        Adbrix.getInstance().getLogger().d("AdbrixBridge", "initWithConfig. " + jsonObject);
        AdbrixConfig.Builder builder = new AdbrixConfig.Builder();

        // optBoolean yields false when the value cannot be read as a boolean.
        if (jsonObject.has(KEY_INIT_CONFIG_LOG_ENABLE)) {
            builder.setLogEnable(jsonObject.optBoolean(KEY_INIT_CONFIG_LOG_ENABLE));
        }

        if (jsonObject.has(KEY_INIT_CONFIG_LOG_LEVEL)) {
            // The fallback Log.ERROR applies only when the key exists but its value is not numeric.
            builder.setLogLevel(jsonObject.optInt(KEY_INIT_CONFIG_LOG_LEVEL, Log.ERROR));
        }

        if (jsonObject.has(KEY_INIT_CONFIG_COLLECT_GOOGLE_ADVERTISING_ID)) {
            builder.setCollectGoogleAdvertisingId(jsonObject.optBoolean(KEY_INIT_CONFIG_COLLECT_GOOGLE_ADVERTISING_ID));
        }

        // The builder is built only here, after all three keys were checked.
        Adbrix.getInstance().init(context, appKey, secretKey, builder.build());
    }


    /**
     * Script-side entry point. The message is JSON, or Base64 of JSON, with "className",
     * "methodName" and an optional "methodParam" object. Empty, unparseable or incomplete messages
     * are logged and dropped. Both handlers return null, so every path returns null.
     */
    @JavascriptInterface
    public String invoke(final String scriptMessage) {
        if (ObjectUtils.isEmpty(scriptMessage)) {
            Adbrix.getInstance().getLogger().i("AdbrixBridge", "An event has arrived at the bridge but message is empty");
            return null;
        }

        // Logs the raw message before any parsing, so Base64 messages appear encoded.
        Adbrix.getInstance().getLogger().i("AdbrixBridge", FormatUtils.concat(new Object[]{"An event has arrived at the bridge. ", scriptMessage}));

        BaseJsonObject baseJsonObject = null;

        try {
            baseJsonObject = new BaseJsonObject(scriptMessage);
        } catch (JSONException e) {
            // Not JSON: the Unity bridge sends the message as Base64 of its UTF-8 bytes.
            try {
                // Base64.decode, the UTF-8 conversion and the JSON parse can each throw, and any
                // of them ends the call with null.
                baseJsonObject = new BaseJsonObject(new String(Base64.decode(scriptMessage, Base64.DEFAULT), "UTF-8"));
            } catch (Exception decodeError) {
                Adbrix.getInstance().getLogger().w("AdbrixBridge", e);
                return null;
            }
        }

        // optString returns an empty string for a missing key, so the empty check covers both
        // absent and blank names.
        String className = baseJsonObject.optString(KEY_STRING_CLASS_NAME);

        if (ObjectUtils.isEmpty(className)) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", "className is null or empty");
            return null;
        }
        String methodName = baseJsonObject.optString(KEY_STRING_METHOD_NAME);

        if (ObjectUtils.isEmpty(methodName)) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", "methodName is null or empty");
            return null;
        }

        // optJSONObject gives null when methodParam is absent or not an object, so the handlers
        // must accept null.
        JSONObject methodParam = baseJsonObject.optJSONObject(KEY_OBJECT_METHOD_PARAM);

        // Example:
        // {"className":"Adbrix","methodName":"logEvent","methodParam":{"args1":"purchase","args2":{"price":1}}}
        // calls logEvent("purchase", {"price":1}). Other class names fall through to null.
        switch (className) {
            case "Adbrix":
                return handleAdbrixMethod(methodName, methodParam);
            case "AdbrixProperties":
                return handleAdbrixPropertiesMethod(methodName, methodParam);
            default:
                break;
        }

        return null;
    }

    /**
     * Converts through JsonConverter and re-enters the string overload, so the same parsing and
     * validation apply.
     */
    public String invoke(final JSONObject obj) {
        if (ObjectUtils.isEmpty(obj)) {
            Adbrix.getInstance().getLogger().i("AdbrixBridge", "An event has arrived at the bridge but message is empty");
            return null;
        }

        return invoke(JsonConverter.convert(obj).toString());
    }

    private String handleAdbrixMethod(String methodName, JSONObject methodParam) {
        // Unknown method names are ignored without logging.
        switch (methodName) {
            case "logEvent":
                // A missing args1 passes an empty event name to logEvent, and a missing args2
                // passes null parameters.
                if (ObjectUtils.isEmpty(methodParam)) {
                    Adbrix.getInstance().getLogger().w("AdbrixBridge", KEY_OBJECT_METHOD_PARAM + " is null or empty");
                } else {
                    String abxEventName = methodParam.optString(KEY_ANY_METHOD_ARGS_1);
                    JSONObject abxEventParameter = methodParam.optJSONObject(KEY_ANY_METHOD_ARGS_2);
                    Adbrix.getInstance().logEvent(abxEventName, abxEventParameter);
                }
                break;
            case "enableSDK":
                Adbrix.getInstance().enableSDK();
                break;
            case "disableSDK":
                Adbrix.getInstance().disableSDK();
                break;
            default:
                break;
        }
        return null;
    }

    private String handleAdbrixPropertiesMethod(String methodName, JSONObject methodParam) {
        // No AdbrixProperties methods are handled.
        Objects.requireNonNull(methodName);
        return null;
    }


    /**
     * Sets the flag so the delayed job will not launch a link itself. If a link was registered
     * today, it is replayed to the callback at once. Otherwise the callback is stored for later
     * delivery.
     */
    public void blockDeferredDeepLinkLaunch(AdbrixDeferredDeepLinkCallback callback) {
        Preference preference = Adbrix.getInstance().getPreference();

        if(ObjectUtils.isEmpty(preference)) {
            Adbrix.getInstance().getLogger().e("AdbrixBridge", "Preference is null. Adbrix is not initialized.");
            return;
        }

        // Set before the preference read and before the null-callback check, so a job already
        // pending takes the callback branch in any case.
        blockDeferredDeepLinkLaunchInvoked = true;
        // 0L is read when no deferred link was ever registered.
        long lastRegisteredTimestamp = preference.getLong(PreferenceKey.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(), 0L);

        if (!DateFormatter.isToday(lastRegisteredTimestamp)) {
            Adbrix.getInstance().getLogger().d("AdbrixBridge", "There are no deferred deep link delivered today.");
            deferredDeepLinkCallback = callback;
            return;
        }

        String lastDeferredDeepLink = preference.getString(PreferenceKey.STRING_LAST_DEFERRED_DEEP_LINK.getKey(), null);
        // NO_CONVERSION is the result used when none was stored.
        int lastDeferredDeepLinkResult = preference.getInt(PreferenceKey.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(), ABDeepLinkResult.NO_CONVERSION.getValue());

        // On this path the callback is used once and is not stored in deferredDeepLinkCallback.
        if (callback == null) {
            Adbrix.getInstance().getLogger().w("AdbrixBridge", "callback is null");
            return;
        }
        callback.onCallback(lastDeferredDeepLinkResult, lastDeferredDeepLink);
    }

    /**
     * Builds an ACTION_VIEW intent for the link and launches only an activity whose package equals
     * the saved STRING_PACKAGE_NAME. If no resolved activity matches, nothing starts.
     */
    public void launchActivityByDeepLink(Context context, final String deepLink) {
        if (ObjectUtils.isEmpty(deepLink)) {
            Adbrix.getInstance().getLogger().d("AdbrixBridge", "saved last deferred deep link is null or empty.");
            return;
        }

        Preference preference = Adbrix.getInstance().getPreference();

        if(ObjectUtils.isEmpty(preference)) {
            Adbrix.getInstance().getLogger().e("AdbrixBridge", "Preference is null. Adbrix is not initialized.");
            return;
        }

        if(ObjectUtils.isEmpty(context)) {
            Adbrix.getInstance().getLogger().e("AdbrixBridge", "context is null.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(deepLink));

        List<ResolveInfo> activities = null;

        // API 33 and up use the ResolveInfoFlags overload, and older versions use the int
        // overload. 0 means no extra match flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activities = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            activities = context.getPackageManager().queryIntentActivities(
                    intent, 0);
        }

        if (activities.isEmpty()) {
            Adbrix.getInstance().getLogger().d("AdbrixBridge", "There is no resolve info matching this deep link.");
            return;
        }

        // The first matching activity wins, and the break stops any second launch.
        for (ResolveInfo info : activities) {
            // A null saved package never matches, because equals(null) is false.
            String savedPackageName = preference.getString(PreferenceKey.STRING_PACKAGE_NAME.getKey(), null);
            if (info.activityInfo.packageName.equals(savedPackageName)) {
                Adbrix.getInstance().getLogger().d("AdbrixBridge", "Setting deep link intent package to " + info.activityInfo.packageName);
                intent.setPackage(info.activityInfo.packageName);
                // An explicit component targets that one activity, so the system does not offer a
                // chooser.
                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
        }
    }
    /**
     * Launches the saved link only if it was registered today. Empty-link and context checks
     * happen in launchActivityByDeepLink.
     */
    public void launchActivityBySavedDeferredDeepLink(Context context) {
        Preference preference = Adbrix.getInstance().getPreference();
        if(ObjectUtils.isEmpty(preference)) {
            Adbrix.getInstance().getLogger().e("AdbrixBridge", "Preference is null. Adbrix is not initialized.");
            return;
        }
        long lastRegisteredTimestamp = preference.getLong(PreferenceKey.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(), 0L);

        if (!DateFormatter.isToday(lastRegisteredTimestamp)) {
            Adbrix.getInstance().getLogger().d("AdbrixBridge", "There are no deferred deep link delivered today.");
            return;
        }

        String lastDeepLink = preference.getString(PreferenceKey.STRING_LAST_DEFERRED_DEEP_LINK.getKey(), null);
        launchActivityByDeepLink(context, lastDeepLink);
    }


    /**
     * Registers at most once. launchDelayInMillis delays the handling of each delivered link.
     */
    public void registerAdbrixDeferredDeepLinkListener(final long launchDelayInMillis) {
        if (deferredDeepLinkListener != null) {
            return;
        }

        // Captured now and used later by the listener. If the executor is missing, no listener is
        // created, so a later call can retry.
        final JobExecutor executor = Adbrix.getInstance().getExecutor();

        if(ObjectUtils.isEmpty(executor)) {
            Adbrix.getInstance().getLogger().e("AdbrixBridge", "Adbrix Executor is null. Adbrix is not initialized.");
            return;
        }

        deferredDeepLinkListener = new AdbrixDeferredDeepLinkListener() {
            @Override
            public void onDeferredDeepLinkReceived(final Context context, final AdbrixDeepLink deepLink) {
                Adbrix.getInstance().getLogger().d("AdbrixBridge", "Deferred deep link is delivered.");

                // The flag is read when the job runs, not when the link arrives. A
                // blockDeferredDeepLinkLaunch call made during the delay therefore still routes
                // the link to the callback.
                executor.postDelayed(new Job(new Runnable() {
                    @Override
                    public void run() {
                        if (blockDeferredDeepLinkLaunchInvoked) {
                            if (deferredDeepLinkCallback != null) {
                                deferredDeepLinkCallback.onCallback(deepLink.getResult().getValue(), deepLink.getDeepLink());
                            } else {
                                Adbrix.getInstance().getLogger().d("AdbrixBridge", "callback is null.");
                            }
                            return;
                        }
                        Adbrix.getInstance().getLogger().d("AdbrixBridge", "launching deferred deep link...");
                        // Reads the link back from Preference rather than from deepLink, so it
                        // launches only if Preference holds a link with today's timestamp.
                        launchActivityBySavedDeferredDeepLink(context);
                    }
                }), launchDelayInMillis);
            }
        };

        // Hands the listener to Adbrix, which calls onDeferredDeepLinkReceived above.
        Adbrix.getInstance().blockDeferredDeepLinkLaunch(deferredDeepLinkListener);
    }

    /**
     * Lets the host clear the flag, so later deliveries launch automatically again.
     */
    public void setBlockDeferredDeepLinkLaunchInvoked(boolean invoked) {
        blockDeferredDeepLinkLaunchInvoked = invoked;
    }
}

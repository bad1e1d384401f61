/*
 * Builds each test's environment: start registers the keystore provider, resets the SDK singletons
 * by reflection, runs a CollectionServer on a free port with one app (secret, config, deferred
 * links), and points the SDK at it through the adbrix.server.url system property. settle and
 * advance run the Robolectric loopers so that SDK work and timers finish before assertions. stop
 * settles before closing the server, so sends already queued still arrive. eventKeys and event
 * read back what the server stored.
 */
package com.igaworks.adbrix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.igaworks.adbrix.internal.preference.DefaultPreference;
import com.igaworks.adbrix.unity.AdbrixUnityBridge;
import com.igaworks.adbrix.unity.AdbrixUnityInitProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreProvider;
import standin.CollectionServer;

/**
 * The host's part for the tests: the keystore stand-in, the server stand-in on a free port, and a
 * clean SDK state, since Robolectric keeps the singletons of one class loader between tests.
 */
public final class TestHost {

    /**
     * These match the server's app entry, so requests are accepted; any other secret makes the
     * dfnid request fail with 401.
     */
    public static final String APP_KEY = "marmotAppKey0001";
    public static final String SECRET_KEY = "marmotSecretKey0001";

    public final CollectionServer server;
    public final Application app;

    private TestHost(CollectionServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** A fresh SDK against a server stand-in whose app has the given config and deferred links. */
    public static TestHost start(JSONObject config, JSONObject deferredLinks) throws IOException, JSONException {
        AndroidKeyStoreProvider.register();
        resetSdk();
        JSONObject app = new JSONObject().put("secret", SECRET_KEY).put("config", config)
                .put("deferred_deep_links", deferredLinks);
        // Port 0 lets the system choose a free port, which getPort reads back.
        CollectionServer server = CollectionServer.start(0, new JSONObject().put("apps", new JSONObject().put(APP_KEY, app)));
        // Set again on every start, so each test sends to its own server.
        System.setProperty("adbrix.server.url", "http://localhost:" + server.getPort());
        return new TestHost(server);
    }

    public static TestHost start() throws IOException, JSONException {
        return start(new JSONObject(), new JSONObject());
    }

    public void stop() {
        // Settle first, so work still queued reaches the server before it shuts down.
        settle();
        server.stop();
    }

    /** Runs what the loopers hold until all of them are idle. */
    public static void settle() {
        // Several passes, because running one looper can post work to another; the list is copied
        // because idling may add new loopers while it is walked.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                // Loopers whose thread has ended are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Moves the clock on, then lets what came due run. */
    public static void advance(Duration duration) {
        // idleFor moves the clock and runs what comes due on the main looper; settle then drains
        // the other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Events the stand-in stored, as "group:event_name". */
    public List<String> eventKeys() {
        List<String> keys = new ArrayList<>();
        for (JSONObject event : server.events()) {
            // A missing group gives an empty string, so the key reads ":name".
            keys.add(event.optString("group") + ":" + event.optString("event_name"));
        }
        return keys;
    }

    public JSONObject event(String eventName) {
        for (JSONObject event : server.events()) {
            if (eventName.equals(event.optString("event_name"))) {
                return event;
            }
        }
        // First match in stored order, or null when the server has no such event.
        return null;
    }

    /**
     * Creates the init provider from the manifest as a device does: attached to the application,
     * which is its context for a provider of the app's own package.
     */
    public static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // If the manifest declares no such provider, NameNotFoundException becomes an
            // IllegalStateException.
            ProviderInfo info = app.getPackageManager().getProviderInfo(new ComponentName(app, AdbrixUnityInitProvider.class), 0);
            new AdbrixUnityInitProvider().attachInfo(app, info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void init() {
        // Ad id collection is off and logging is on for every test that uses this init.
        Adbrix.getInstance().init(app, APP_KEY, SECRET_KEY, new AdbrixConfig.Builder().setCollectGoogleAdvertisingId(false).setLogEnable(true).build());
        settle();
    }

    private static void resetSdk() {
        Adbrix adbrix = Adbrix.getInstance();
        try {
            // Only a previous init leaves an event handler; its sending task is stopped before the
            // reset.
            if (adbrix.getEventHandler() != null) {
                adbrix.getEventHandler().stopSendingTask();
                adbrix.reset();
            }
            // Without a preference, getPreference returns null until the next init.
            adbrix.setPreference(null);
            adbrix.setLogger(new AdbrixLogger());
            adbrix.getLogger().setEnable(true);
            set(adbrix, "lifecycleRegistered", false);
            set(null, DefaultPreference.class, "preferences", null);
            AdbrixBridge bridge = AdbrixBridge.getInstance();
            set(bridge, "deferredDeepLinkListener", null);
            set(bridge, "deferredDeepLinkCallback", null);
            bridge.setBlockDeferredDeepLinkLaunchInvoked(false);
            AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
            // Clears the Unity bridge's lifecycle and init provider state so the next test starts
            // unregistered.
            unity.lifecycleCallbacks = null;
            unity.isActivityLifecycleRegistered = false;
            unity.isUsingInitProvider = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the runtime class, so the field must be declared on that exact class.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on this type, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}

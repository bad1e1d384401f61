/*
 * Robolectric tests of the JSON message path into the SDK. AdbrixBridge.invoke takes a message
 * that names a class, a method and a parameter and dispatches it. AdbrixUnityBridge wraps init,
 * deferred-link blocking, lifecycle callbacks and encoded invocation. The host starts with an
 * empty config and an entry that pairs a device id with LINK, so a device stored under that id
 * gets LINK back. call builds the messages, open starts a session, and dropped checks that each
 * malformed message leaves a log line. Results are read from the events the server received and
 * from its request log.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.internal.preference.PreferenceKey.BOOLEAN_SDK_DISABLE;
import static com.igaworks.adbrix.internal.preference.PreferenceKey.STRING_ADID;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.unity.AdbrixUnityBridge;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerGameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The script bridge and the Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Any parseable link works here; the host returns it as the deferred link for the device id
     * paired with it in setUp.
     */
    private static final String LINK = "marmot://stage/7";
    /**
     * Init options that turn off advertising id collection, passed to the four-argument init.
     */
    private static final String NO_GAID = "{\"android_collect_google_advertising_id\":false}";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // The second object pairs the device id that the deferred-link test stores with LINK.
        host = TestHost.start(new JSONObject(), new JSONObject().put("uuid:unity-device", LINK));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void scriptMessagesReachAdbrix() throws Exception {
        host.init();
        open();
        AdbrixBridge bridge = AdbrixBridge.getInstance();
        bridge.invoke(call("logEvent", "{\"args1\":\"stage_clear\",\"args2\":{\"stage\":3}}"));
        // invoke also accepts a JSONObject that has already been parsed, as well as a string.
        bridge.invoke(new JSONObject(call("disableSDK", null)));
        // Settling lets the queued log and disable calls finish, so the preference read below sees
        // them.
        TestHost.settle();
        assertEquals("long:3", host.event("stage_clear").getJSONObject("param").getString("stage"));
        assertTrue(disabled());
        bridge.invoke(call("enableSDK", null));
        TestHost.settle();
        assertFalse(disabled());
    }

    @Test
    public void emptyUnparseableClasslessAndMethodlessMessagesAreDroppedWithALogLine() {
        host.init();
        open();
        AdbrixBridge bridge = AdbrixBridge.getInstance();
        // Each case must leave a log entry containing its text, and the final event list shows
        // that none of them produced an event.
        dropped(() -> bridge.invoke(""), "message is empty");
        dropped(() -> bridge.invoke(new JSONObject()), "message is empty");
        // Without a closing brace the message cannot be parsed, so the bridge reports a
        // JSONException.
        dropped(() -> bridge.invoke("{\"className\":\"Adbrix\",\"methodName\":\"logEvent\""), "JSONException");
        dropped(() -> bridge.invoke("{\"methodName\":\"logEvent\",\"methodParam\":{\"args1\":\"dropped\"}}"), "className is null or empty");
        dropped(() -> bridge.invoke("{\"className\":\"Adbrix\",\"methodParam\":{\"args1\":\"dropped\"}}"), "methodName is null or empty");
        // Passing null to call leaves methodParam out entirely, and the bridge reports it as
        // missing.
        dropped(() -> bridge.invoke(call("logEvent", null)), "methodParam is null or empty");
        Adbrix.getInstance().flushAllEvents();
        TestHost.settle();
        // Only the session start from open() should have reached the server.
        assertEquals("[custom:start_session]", host.eventKeys().toString());
    }

    @Test
    public void unityScriptGetsTheDeferredLinkAsJsonAndLogsThroughEncoding() throws Exception {
        TestHost.advance(Duration.ofDays(2)); // off 1970-01-01, where "no link yet" (time 0) counts as today
        // Storing the device id before init makes the SDK use it, so the deferred-link lookup
        // matches the entry from setUp.
        host.app.getSharedPreferences("shared_prefs:com.igaworks.adbrix", 0).edit()
                .putString(STRING_ADID.getKey(), "uuid:unity-device").commit();
        AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
        unity.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, NO_GAID);
        TestHost.settle();
        List<String> answers = new ArrayList<>();
        // The answer reaches the callback as a JSON string with result and deepLink fields.
        unity.blockDeferredDeepLinkLaunch(answers::add);
        unity.registerActivityLifecycleCallbacks(Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup().get());
        // Moving time forward two seconds is what lets the answer arrive before it is read.
        TestHost.advance(Duration.ofSeconds(2));
        JSONObject answer = new JSONObject(answers.get(0));
        assertEquals(1, answer.getInt("result"));
        assertEquals(LINK, answer.getString("deepLink"));

        // invokeWithEncoding takes the same message format that call builds for invoke.
        unity.invokeWithEncoding(call("logEvent", "{\"args1\":\"abx:purchase\"}"));
        TestHost.settle();
        assertTrue(host.eventKeys().contains("abx:purchase"));
    }

    @Test
    public void unityInitRegistersTheDeepLinkListenerUnlessTheProviderDid() {
        AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
        // With the provider flag set, init must still fetch config but leave the deep-link
        // listener unregistered.
        unity.setIsUsingInitProvider(true);
        unity.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, NO_GAID);
        TestHost.settle();
        assertEquals(1, configFetches());
        assertNull(AdbrixProperties.getDeferredDeepLinkListener());

        // Stopping the send task and resetting gives a fresh SDK, so the second init fetches
        // config again and the count reaches two.
        Adbrix.getInstance().getEventHandler().stopSendingTask();
        Adbrix.getInstance().reset();
        unity.setIsUsingInitProvider(false);
        // Without the provider flag, the plain init registers the listener and marks the deferred
        // launch as blocked.
        unity.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY);
        TestHost.settle();
        assertEquals(2, configFetches());
        assertNotNull(AdbrixProperties.getDeferredDeepLinkListener());
        assertTrue(AdbrixProperties.isDeferredDeepLinkLaunchBlocked());
    }

    @Test
    public void unityLifecycleCallbacksFollowTheActivityUntilUnregistered() {
        AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
        unity.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, NO_GAID);
        ActivityController<AdbrixUnityPlayerActivity> act = Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        Adbrix sdk = Adbrix.getInstance();
        // A null activity must not mark the SDK as being in the foreground.
        unity.registerActivityLifecycleCallbacks(null);
        assertFalse(sdk.isInForeground());
        unity.registerActivityLifecycleCallbacks(act.get());
        assertTrue(sdk.isInForeground());
        act.pause();
        assertFalse(sdk.isInForeground());
        // Once unregistered, resuming the activity no longer reaches the SDK, and registering
        // again while the activity is resumed sets foreground at once.
        unity.unregisterActivityLifecycleCallbacks(act.get());
        act.resume();
        assertFalse(sdk.isInForeground());
        unity.registerActivityLifecycleCallbacks(act.get());
        assertTrue(sdk.isInForeground());
        act.pause();
        assertFalse(sdk.isInForeground());
    }

    @Test
    public void unityActivitiesKeepEachNewIntent() {
        // Both activity types must replace their intent with each one passed to onNewIntent.
        for (Class<? extends Activity> type : List.of(AdbrixUnityPlayerActivity.class, AdbrixUnityPlayerGameActivity.class)) {
            ActivityController<? extends Activity> act = Robolectric.buildActivity(type).setup();
            Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
            act.newIntent(next);
            // assertSame checks identity, so the activity must keep the very intent object that
            // was passed in.
            assertSame(type.getName(), next, act.get().getIntent());
        }
    }

    private static String call(String method, String param) {
        // The methodParam field is left out when param is null.
        return "{\"className\":\"Adbrix\",\"methodName\":\"" + method + "\""
                + (param == null ? "" : ",\"methodParam\":" + param) + "}";
    }

    private static void open() {
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();
    }

    private static boolean disabled() {
        return Adbrix.getInstance().getPreference().getBoolean(BOOLEAN_SDK_DISABLE.getKey(), false);
    }

    private int configFetches() {
        // Counts the request log lines whose path starts with the config endpoint.
        return (int) host.server.log().stream().filter(line -> line.contains(" /config/")).count();
    }

    private static void dropped(Runnable send, String logText) {
        ShadowLog.clear();
        send.run();
        // The bridge logs under a tag with a dot, unlike the underscore tags that the provider and
        // the Unity bridge use.
        assertTrue(logText, ShadowLog.getLogsForTag("abx.AdbrixBridge").stream().anyMatch(item -> item.msg.contains(logText)));
    }
}

/*
 * Robolectric tests of the SDK switches. disableSDK first sends queued events and then clears the
 * stored ids, the user properties and the saved queue; nothing is sent until enableSDK, which
 * fetches config again. A server-side all-stop in config survives both enableSDK and a restart.
 * Debug mode turns on only when an activity starts with the DEBUG or MAIN action and an
 * authorization extra equal to the token that ActivityTokenProvider derives for that activity
 * class. restart imitates a new process over the same stored preferences, and configFetches counts
 * config requests in the server log.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.internal.preference.PreferenceKey.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.igaworks.adbrix.internal.db.ExtraKey;
import com.igaworks.adbrix.internal.device.ActivityTokenProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerGameActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Enabling and disabling the SDK, and debug mode. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * The intent action that turns debug mode on when it comes with the right token.
     */
    private static final String DEBUG = "com.igaworks.dfinery.intent.DEBUG";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void disableSdkFlushesThenWipesAndSkipsUntilEnabled() {
        host.init();
        Adbrix sdk = Adbrix.getInstance();
        ActivityController<AdbrixUnityPlayerActivity> act = open();
        sdk.setUserProfile("level", 3);
        sdk.logEvent("before_off");
        TestHost.settle();
        Preference pref = sdk.getPreference();
        // A dfn id exists after the first session, so its removal below is meaningful.
        assertNotNull(pref.getString(STRING_DFN_ID.getKey(), null));

        sdk.disableSDK();
        TestHost.settle();
        // The event logged before disabling still arrived, so the queue is sent before it is
        // wiped.
        assertTrue(host.eventKeys().contains("custom:before_off"));
        assertTrue(pref.getBoolean(BOOLEAN_SDK_DISABLE.getKey(), false));
        assertEquals(0, sdk.getEventHandler().getSavedEvents().length());
        for (PreferenceKey key : new PreferenceKey[] {STRING_ADID, STRING_UUID, STRING_DFN_ID}) {
            assertNull(key.name(), pref.getString(key.getKey(), null));
        }
        assertEquals(0, pref.getJsonObject(JSON_OBJECT_USER_PROPERTY.getKey(), null).length());

        // Server count before the disabled period; logging, a background spell of over a minute, a
        // resume and a flush must all add nothing.
        int sent = host.server.events().size();
        sdk.logEvent("while_off");
        act.pause();
        TestHost.advance(Duration.ofSeconds(61));
        act.resume();
        sdk.flushAllEvents();
        TestHost.settle();
        assertEquals(sent, host.server.events().size());

        sdk.enableSDK();
        sdk.logEvent("abx:purchase");
        TestHost.settle();
        // enableSDK fetches config again, which makes two fetches in all.
        assertEquals(2, configFetches());
        assertTrue(host.eventKeys().contains("abx:purchase"));
    }

    @Test
    public void enableSdkUndoesTheUserSwitchButNotAServerStop() throws Exception {
        host.init();
        Adbrix sdk = Adbrix.getInstance();
        open();
        sdk.disableSDK();
        // After the restart the stored disable flag still holds, so opening the activity fetches
        // no new config.
        restart();
        open();
        assertEquals(1, configFetches());
        sdk.enableSDK();
        TestHost.settle();
        assertEquals(2, configFetches());
        assertFalse(sdk.getPreference().getBoolean(BOOLEAN_SDK_DISABLE.getKey(), true));

        host.stop();
        // A new host whose config sets the server-side all-stop flag.
        host = TestHost.start(new JSONObject().put("adbrix_all_stop", true), new JSONObject());
        host.init();
        open();
        sdk.logEvent("abx:purchase");
        // enableSDK must not clear the all-stop, and the purchase logged above must never be sent,
        // even after a restart and a flush.
        sdk.enableSDK();
        restart();
        sdk.flushAllEvents();
        TestHost.settle();
        assertTrue(sdk.getPreference().getBoolean(BOOLEAN_CONFIG_ADBRIX_ALL_STOP.getKey(), false));
        assertEquals(1, configFetches());
        assertEquals("[]", host.eventKeys().toString());
    }

    @Test
    public void debugIntentWithTheActivityTokenTurnsDebugModeOnForLaterInits() {
        host.init();
        assertTrue(launch(DEBUG, token(AdbrixUnityPlayerActivity.class)));
        assertTrue(Adbrix.getInstance().getPreference().getBoolean(BOOLEAN_DEBUG_MODE_ENABLED.getKey(), false));
        ((AdbrixLogger) Adbrix.getInstance().getLogger()).setDebugMode(false);
        host.init();
        assertTrue(Adbrix.getInstance().getLogger().isDebugMode());
    }

    @Test
    public void onlyTheRightTokenWithDebugOrMainActionCounts() {
        host.init();
        assertFalse(launch(DEBUG, "wrong"));
        // An empty token fails just like a wrong one.
        assertFalse(launch(DEBUG, ""));
        assertFalse(launch(Intent.ACTION_VIEW, token(AdbrixUnityPlayerActivity.class)));
        // A token made for the other activity class does not match the activity being launched.
        assertFalse(launch(DEBUG, token(AdbrixUnityPlayerGameActivity.class)));
        assertFalse(Adbrix.getInstance().getPreference().getBoolean(BOOLEAN_DEBUG_MODE_ENABLED.getKey(), false));

        ActivityController<AdbrixUnityPlayerActivity> act = open();
        act.pause();
        // A new MAIN intent with the right token, delivered between pause and resume, also turns
        // debug mode on.
        act.newIntent(intent(Intent.ACTION_MAIN, token(AdbrixUnityPlayerActivity.class)));
        act.resume();
        assertTrue(Adbrix.getInstance().getLogger().isDebugMode());
    }

    private static ActivityController<AdbrixUnityPlayerActivity> open() {
        ActivityController<AdbrixUnityPlayerActivity> act = Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();
        return act;
    }

    /** A later process: a fresh SDK over the same stored data. */
    private void restart() {
        // Settling first lets pending sends finish before the send task is stopped.
        TestHost.settle();
        Adbrix.getInstance().getEventHandler().stopSendingTask();
        Adbrix.getInstance().reset();
        host.init();
    }

    private int configFetches() {
        return (int) host.server.log().stream().filter(line -> line.contains(" /config/")).count();
    }

    private static String token(Class<? extends android.app.Activity> type) {
        // The token depends on the activity class, so each activity type gets a different one.
        return new ActivityTokenProvider(Robolectric.buildActivity(type).get()).provide();
    }

    private static Intent intent(String action, String token) {
        return new Intent(action).putExtra(ExtraKey.DEBUG_MODE_AUTHORIZATION.getKey(), token);
    }

    private static boolean launch(String action, String token) {
        // Each launch builds a new activity whose starting intent carries the action and the
        // token.
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class, intent(action, token)).setup();
        TestHost.settle();
        return Adbrix.getInstance().getLogger().isDebugMode();
    }
}

/*
 * Runs SDK init end to end against a local CollectionServer started by TestHost, checking what
 * init stores in the preferences and which requests the server logs. Each test starts its own
 * host, and tearDown stops it; stopping settles the loopers first, so no queued work spills into
 * the next test. Tests that need a later app process call newProcess, which clears the initialized
 * flag and the controller by reflection but keeps the stored preferences, so a second init behaves
 * as a restart. The last test checks the JSON form of AdbrixConfig and init through the bridge
 * with a JSON string.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Init against the server stand-in, and the config it takes. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Set by every test through TestHost.start; a test that swaps hosts stops the old one itself,
     * and tearDown stops whichever is current.
     */
    private TestHost host;
    /**
     * One singleton shared by all tests; TestHost.start resets its state by reflection before each
     * use.
     */
    private final Adbrix adbrix = Adbrix.getInstance();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns null when the key was never stored; getPreference must already be non-null, so call
     * this only after a valid init.
     */
    private String stored(PreferenceKey key) {
        return adbrix.getPreference().getString(key.getKey(), null);
    }

    /**
     * Counts server log lines that begin with "POST /<path>/"; for example requests("dfnid")
     * counts posts to /dfnid/<app key>, whatever their status.
     */
    private long requests(String path) {
        return host.server.log().stream().filter(l -> l.startsWith("POST /" + path + "/")).count();
    }

    /** What a new process of the app holds: the stored data, and a controller that has not run INIT. */
    private void newProcess() throws Exception {
        // The private flag is cleared so the next init runs its whole path again, and the
        // controller is cleared so init builds a new one.
        Field initialized = Adbrix.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(adbrix, false);
        adbrix.setController(null);
    }

    @Test
    public void initFetchesConfigReferrerAdIdAndDfnIdThenRunsQueuedCommands() throws Exception {
        // The server's config sets property_key_max to 7 and blocks custom:spam; there are no
        // deferred links.
        host = TestHost.start(new JSONObject("{\"property_key_max\":7,\"blocked_events\":[\"custom:spam\"]}"), new JSONObject());
        // Logged before init, so they wait and are sent once init has run, ahead of the session
        // start.
        adbrix.logEvent("queued_first");
        adbrix.logEvent("queued_second");
        // Ad id collection is on here, but the assertions below show none is found.
        adbrix.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, new AdbrixConfig.Builder().setCollectGoogleAdvertisingId(true).build());
        TestHost.settle();

        Preference preference = adbrix.getPreference();
        assertEquals(7, preference.getLong(PreferenceKey.LONG_CONFIG_PROPERTY_KEY_MAX.getKey(), 0));
        assertEquals("[\"custom:spam\"]", stored(PreferenceKey.JSON_ARRAY_CONFIG_BLOCKED_EVTLIST));
        assertEquals(host.app.getPackageName(), stored(PreferenceKey.STRING_PACKAGE_NAME));
        assertEquals("1.0", stored(PreferenceKey.STRING_APP_VERSION));
        // No Play services here: the referrer client is not supported and the ad id is null, and
        // init goes on.
        assertNull(stored(PreferenceKey.STRING_INSTALL_REFERRER));
        assertNull(stored(PreferenceKey.STRING_GAID));
        // The DFN id comes from the server's dfnid endpoint and is stored as a 32-character
        // string.
        assertEquals(32, stored(PreferenceKey.STRING_DFN_ID).length());

        // Setting up the activity resumes it, and the lifecycle callbacks that init registered log
        // start_session.
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();
        adbrix.flushAllEvents();
        TestHost.settle();
        assertEquals(List.of("custom:queued_first", "custom:queued_second", "custom:start_session"), host.eventKeys());

        // A later process has its DFN id and does not ask again.
        newProcess();
        adbrix.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY);
        TestHost.settle();
        // Two config requests, one for each init, but only one dfnid request, because the second
        // init finds the id it stored before.
        assertEquals(2, requests("config"));
        assertEquals(1, requests("dfnid"));
    }

    @Test
    @Config(shadows = ShadowInstallReferrerClient.class)
    public void aReferrerWithABarePercentSignStillLetsInitFinish() throws Exception {
        // A '%' with no two hex digits after it is not a valid percent escape; the test checks
        // that the referrer is stored as given and that init still reaches the DFN id request.
        ShadowInstallReferrerClient.referrer = "utm_campaign=50%off";
        host = TestHost.start();
        host.init();
        assertEquals("utm_campaign=50%off", stored(PreferenceKey.STRING_INSTALL_REFERRER));
        assertEquals(1, requests("dfnid"));
    }

    @Test
    public void aChangedAdvertisingIdIsReportedOnceAndStoredAlsoWhenItsEventIsBlocked() throws Exception {
        host = TestHost.start();
        host.init();
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle(); // start_session is sent: an event logged during a send waits for the next one
        // Three calls, the last repeating ad-2, give a single adid_changed event below, and ad-2
        // is what ends up stored.
        for (String id : new String[] {"ad-1", "ad-2", "ad-2"}) {
            adbrix.setGoogleAdvertisingId(id, false);
        }
        adbrix.flushAllEvents();
        TestHost.settle();
        assertEquals(List.of("custom:start_session", "custom:adid_changed"), host.eventKeys());
        assertEquals("ad-2", stored(PreferenceKey.STRING_ADID));

        host.stop();
        // A fresh host whose config blocks custom:adid_changed, to show that the ad id and the
        // opt-out flag are stored even though the event may not be sent.
        host = TestHost.start(new JSONObject("{\"blocked_events\":[\"custom:adid_changed\"]}"), new JSONObject());
        host.init();
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        adbrix.setGoogleAdvertisingId("ad-1", false);
        // The second argument is the opt-out flag, which is checked below as stored true.
        adbrix.setGoogleAdvertisingId("ad-2", true);
        TestHost.settle();
        assertEquals("ad-2", stored(PreferenceKey.STRING_GAID));
        assertTrue(adbrix.getPreference().getBoolean(PreferenceKey.BOOLEAN_ADID_OPT_OUT.getKey(), false));
    }

    @Test
    public void emptyKeysOnlyLogTheError() throws Exception {
        host = TestHost.start();
        // Each case holds the app key, the secret key and the exact error message expected under
        // the log tag abx.Adbrix.
        String[][] cases = {{"", TestHost.SECRET_KEY, "App Key is invalid. App Key cannot be null or empty"},
                {TestHost.APP_KEY, null, "Secret Key is invalid. Secret Key cannot be null or empty"}};
        for (String[] c : cases) {
            ShadowLog.clear();
            adbrix.init(host.app, c[0], c[1]);
            TestHost.settle();
            // A rejected key leaves no preference and sends no request: the logged error is the
            // only effect.
            assertNull(adbrix.getPreference());
            assertTrue(host.server.log().isEmpty());
            assertTrue(ShadowLog.getLogsForTag("abx.Adbrix").stream().anyMatch(l -> c[2].equals(l.msg)));
        }
    }

    @Test
    public void aChangedAppKeyWipesTheStoredData() throws Exception {
        host = TestHost.start();
        host.init();
        assertTrue(stored(PreferenceKey.STRING_DFN_ID) != null);

        newProcess();
        // Same storage, other app key: init stores the new key and clears the DFN id and the UUID,
        // which the first init had set.
        adbrix.init(host.app, "otherAppKey00001", TestHost.SECRET_KEY);
        TestHost.settle();
        assertEquals("otherAppKey00001", stored(PreferenceKey.STRING_APP_KEY));
        assertNull(stored(PreferenceKey.STRING_DFN_ID));
        assertNull(stored(PreferenceKey.STRING_UUID));
    }

    @Test
    public void aFailedFetchKeepsTheCachedConfigAndAWrongSecretGetsNoDfnId() throws Exception {
        host = TestHost.start(new JSONObject("{\"property_key_max\":7}"), new JSONObject());
        host.init();
        // The DFN id is removed so that the next init has to request it again.
        adbrix.getPreference().putString(PreferenceKey.STRING_DFN_ID.getKey(), null);

        newProcess();
        String url = System.getProperty("adbrix.server.url");
        // With the trailing '?', whatever path the SDK appends becomes a query string, so every
        // request reaches /down, which answers 404.
        System.setProperty("adbrix.server.url", url + "/down?");
        adbrix.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY);
        // Three 3-second steps let the delayed config retries come due.
        for (int i = 0; i < 3; i++) {
            TestHost.advance(Duration.ofSeconds(3));
        }
        // Three tries of the config, then init goes on to the DFN id.
        assertEquals(4, host.server.log().stream().filter(l -> l.startsWith("POST /down -> 404")).count());
        // The 7 cached by the first init survives the failed fetches.
        assertEquals(7, adbrix.getPreference().getLong(PreferenceKey.LONG_CONFIG_PROPERTY_KEY_MAX.getKey(), 0));

        newProcess();
        System.setProperty("adbrix.server.url", url);
        // The right app key with a wrong secret: the dfnid request gets 401, no id is stored, and
        // init still leaves a controller.
        adbrix.init(host.app, TestHost.APP_KEY, "wrongSecretKey0001");
        TestHost.settle();
        assertTrue(host.server.log().stream().anyMatch(l -> l.startsWith("POST /dfnid/" + TestHost.APP_KEY + " -> 401")));
        assertNull(stored(PreferenceKey.STRING_DFN_ID));
        assertTrue(adbrix.getController() != null);
    }

    @Test
    public void configBuilderKeepsDefaultsForUnsetFieldsAndTheBridgeTakesJson() throws Exception {
        host = TestHost.start();
        // An unset builder gives logging off, log level 3 and ad id collection on.
        assertEquals(new JSONObject("{\"android_log_enable\":false,\"android_log_level\":3,\"android_collect_google_advertising_id\":true}").toString(),
                new JSONObject(new AdbrixConfig.Builder().build().toString()).toString());
        AdbrixConfig config = new AdbrixConfig.Builder().setLogEnable(true).setLogLevel(6).setCollectGoogleAdvertisingId(false).build();
        assertEquals(new JSONObject("{\"android_log_enable\":true,\"android_log_level\":6,\"android_collect_google_advertising_id\":false}").toString(),
                new JSONObject(config.toString()).toString());

        // The bridge takes the config as a JSON string; here it turns ad id collection off.
        AdbrixBridge.getInstance().init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, "{\"android_collect_google_advertising_id\":false}");
        assertFalse(adbrix.isCollectGoogleAdvertisingId());
        // Bad JSON means a null config, which takes the defaults: the ad id is collected.
        AdbrixBridge.getInstance().init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY, "{not json");
        assertTrue(adbrix.isCollectGoogleAdvertisingId());
    }
}

/*
 * Robolectric tests of SDK start-up driven by the application's meta-data. Starting the app lets
 * the init provider read the keys, and launching the player activity then leads to the config
 * fetch and a first-open session event. TestHost supplies the app, the server's request log and
 * the settle step that waits out pending work, and each test builds a fresh host and stops it
 * afterwards. One test blanks each key in turn and expects no init, no requests and a specific
 * error log. Another sets the deep-link block flag and checks that neither bridge registers its
 * callbacks or listener twice.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Log;

import com.igaworks.adbrix.unity.AdbrixUnityBridge;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app starts the SDK from the manifest's meta-data through the init provider. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Bundle metaData() {
        // Returns the live meta-data bundle inside Robolectric's package info, so values put here
        // change what the next startApp reads.
        return shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void providerStartsTheSdkAndTheLauncherStartsASession() {
        TestHost.startApp();
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        // Settling lets the config request and the session event finish before the asserts look at
        // what the server received.
        TestHost.settle();

        assertEquals(TestHost.APP_KEY, AdbrixProperties.getApplicationKey());
        // The config request must be the server's first call, addressed by the app key in the same
        // way UrlProvider builds it.
        assertTrue(host.server.log().get(0).startsWith("POST /config/" + TestHost.APP_KEY + " -> 200"));
        assertEquals("string:first_open", host.event("start_session").optJSONObject("param").optString("abx:open_type"));
    }

    @Test
    public void missingOrEmptyKeysLeaveTheSdkUninitialised() {
        String[][] cases = {{"com.igaworks.adbrix.unity.applicationKey", null, "appKey is null or empty"},
                {"com.igaworks.adbrix.unity.applicationKey", "", "appKey is null or empty"},
                {"com.igaworks.adbrix.unity.secretKey", null, "secretKey is null or empty"},
                {"com.igaworks.adbrix.unity.secretKey", "", "secretKey is null or empty"}};
        for (String[] c : cases) {
            Bundle metaData = metaData();
            // The original value is kept and restored after the start, so each case changes only
            // one key and the next case begins from valid meta-data.
            String kept = metaData.getString(c[0]);
            metaData.putString(c[0], c[1]);
            // Clearing the log first means the error match can only come from this start.
            ShadowLog.clear();
            TestHost.startApp();
            TestHost.settle();
            metaData.putString(c[0], kept);

            assertNull(Adbrix.getInstance().getPreference());
            assertTrue(host.server.log().isEmpty());
            assertTrue(ShadowLog.getLogsForTag("abx_AdbrixUnityInitProvider").stream().anyMatch(l -> l.type == Log.ERROR && c[2].equals(l.msg)));
        }
    }

    @Test
    public void blockFlagReachesTheBridgeAndTheUnityBridgeIsMarked() throws Exception {
        metaData().putBoolean("com.igaworks.adbrix.unity.isBlockDeferredDeepLinkLaunch", true);
        TestHost.startApp();
        // The flag is private, so reflection is the only way to check that the provider called the
        // block method on the bridge instance.
        Field invoked = AdbrixBridge.class.getDeclaredField("blockDeferredDeepLinkLaunchInvoked");
        invoked.setAccessible(true);
        assertTrue((Boolean) invoked.get(AdbrixBridge.getInstance()));
        assertTrue(Adbrix.getInstance().isDeferredDeepLinkLaunchBlocked());

        // Marked by the provider, the Unity bridge registers neither the lifecycle callbacks nor
        // the deep link listener a second time.
        AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
        // The listener is captured before the second init, so the identity check below shows that
        // it was not replaced.
        AdbrixDeferredDeepLinkListener listener = Adbrix.getInstance().getDeferredDeepLinkListener();
        unity.registerActivityLifecycleCallbacks(Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).get());
        unity.init(host.app, TestHost.APP_KEY, TestHost.SECRET_KEY);
        assertNull(unity.lifecycleCallbacks);
        assertTrue(listener == Adbrix.getInstance().getDeferredDeepLinkListener());
        assertFalse(ShadowLog.getLogsForTag("abx_AdbrixUnityBridge").isEmpty());
    }
}

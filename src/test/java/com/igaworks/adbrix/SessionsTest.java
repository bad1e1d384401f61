/*
 * Checks session start and end, deep link opens and deferred deep links by driving
 * AdbrixUnityPlayerActivity through Robolectric lifecycle calls on the shadowed clock, then
 * reading what the local CollectionServer stored. setUp sets the shadowed referrer to one carrying
 * abx_tid=tid9, moves the clock one day, and starts a host that reads its deferred links from the
 * shared links object, so a test can add entries before launching. Each test calls host.init
 * itself and then launch; newProcess replaces the server and may wipe storage to model a restart
 * or a reinstall. Every timing assertion depends on TestHost.advance moving the main looper's
 * clock.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.lang.reflect.Field;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Sessions, deep link open and deferred deep link, driven by the activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstallReferrerClient.class)
public class SessionsTest {

    /**
     * The session start reports this whole string as abx:referrer and tid9 as abx:click_adkey, and
     * the server finds a deferred link by the key tid9.
     */
    static final String TID_REFERRER = "utm_source=ad&abx_tid=tid9";
    /**
     * Uses the app's own scheme, so launching it resolves to AdbrixUnityPlayerActivity.
     */
    static final String LINK = "legendofmarmot://stage?no=3";
    /**
     * The expected event list when exactly one session has started and none has ended.
     */
    static final List<String> START = List.of("custom:start_session");

    TestHost host;
    final JSONObject links = new JSONObject(); // the stand-in reads its deferred links from this object
    /**
     * Gathers what deferred link listeners and callbacks receive, each entry as "<result> <link>".
     */
    final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowInstallReferrerClient.referrer = TID_REFERRER;
        TestHost.advance(Duration.ofDays(1)); // off 1970-01-01, the day of an unset timestamp 0
        host = TestHost.start(new JSONObject(), links);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    ActivityController<AdbrixUnityPlayerActivity> launch() {
        // ACTION_MAIN carries no data, so the first resume has no deep link and is not a deeplink
        // open.
        ActivityController<AdbrixUnityPlayerActivity> a = Robolectric.buildActivity(AdbrixUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestHost.settle();
        return a;
    }

    /** Brings the app back within the timeout with a new intent, as the singleTask activity gets it. */
    static void resumeWith(ActivityController<?> a, String uri) {
        a.pause();
        // The new intent arrives between pause and resume, so the resume sees the link; the app is
        // back well within 60 s, so the session continues.
        a.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        a.resume();
        TestHost.settle();
    }

    /** A new process: the in-memory SDK is new, the stored data stays (or is wiped: a new install). */
    void newProcess(boolean wipe) throws Exception {
        host.stop();
        // The new server reads the same links object, so links added earlier still apply.
        host = TestHost.start(new JSONObject(), links);
        if (wipe) {
            // Clearing the SDK's preference file models a reinstall: the next launch is a first
            // open again and queries the deferred link again.
            host.app.getSharedPreferences("shared_prefs:com.igaworks.adbrix", 0).edit().clear().commit();
        }
        Field f = Adbrix.class.getDeclaredField("lifecycleRegistered"); // the application keeps the first callbacks
        f.setAccessible(true);
        // Set to true so init does not register lifecycle callbacks a second time while the
        // application still holds the first ones.
        f.set(Adbrix.getInstance(), true);
        host.init();
    }

    static String param(JSONObject event, String key) {
        // Parameter values carry a type prefix such as "string:"; a missing key gives null.
        return event.optJSONObject("param").optString(key, null);
    }

    List<String> openTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject e : host.server.events()) {
            // Keeps the open_type of each start_session in the order the server stored them.
            if (e.optString("event_name").equals("start_session")) types.add(param(e, "abx:open_type"));
        }
        return types;
    }

    static String pref(PreferenceKey key) {
        return Adbrix.getInstance().getPreference().getString(key.getKey(), null);
    }

    static int result() {
        // -1 means nothing was stored; the tests expect 0 when the server returned no link for
        // this install and 1 when it returned one.
        return Adbrix.getInstance().getPreference().getInt(PreferenceKey.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(), -1);
    }

    /** Another installed app whose activity opens links of the scheme "elsewhere". */
    void otherApp() throws Exception {
        // Registers another package's activity that takes VIEW intents with the scheme
        // "elsewhere", so a link in that scheme resolves outside this app.
        ComponentName c = new ComponentName("com.other.app", "com.other.app.Main");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("elsewhere");
        pm.addIntentFilterForActivity(c, filter);
    }

    Intent started() {
        // Takes the next started activity from the shadow application, or null when none was
        // started.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void firstResumeStartsASessionAndABackgroundOfOverAMinuteEndsIt() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        JSONObject start = host.event("start_session");
        // The first launch after install is a first_open, and its referrer and click ad key come
        // from the shadowed install referrer.
        assertEquals("string:first_open", param(start, "abx:open_type"));
        assertEquals("string:" + TID_REFERRER, param(start, "abx:referrer"));
        assertEquals("string:tid9", param(start, "abx:click_adkey"));

        TestHost.advance(Duration.ofSeconds(1));
        a.pause();
        // 61 s in the background is over the 60 s timeout, so the resume ends the session and
        // starts a new one.
        TestHost.advance(Duration.ofSeconds(61));
        a.resume();
        TestHost.settle();
        assertEquals(List.of("custom:start_session", "custom:end_session", "custom:start_session"), host.eventKeys());
    }

    @Test
    public void resumeWithAnAppDeepLinkGivesDeeplinkOpenOnce() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        // The abx_tid t8 becomes abx:deeplink_adkey, and the full URI is sent as abx:referrer.
        resumeWith(a, "legendofmarmot://stage?no=3&abx_tid=t8");
        JSONObject open = host.event("deeplink_open");
        assertEquals("string:t8", param(open, "abx:deeplink_adkey"));
        assertEquals("string:legendofmarmot://stage?no=3&abx_tid=t8", param(open, "abx:referrer"));

        // A plain pause and resume delivers the same intent again, which does not give a second
        // deeplink_open.
        a.pause();
        a.resume();
        TestHost.settle();
        assertEquals(List.of("custom:start_session", "custom:deeplink_open"), host.eventKeys());
    }

    @Test
    public void deferredDeepLinkIsFetchedStoredAndLaunched() throws Exception {
        // The server returns LINK for this install's tid9.
        links.put("tid9", LINK);
        host.init();
        launch();
        // At 900 ms after launch no deferred query has been sent; by 1000 ms it has.
        TestHost.advance(Duration.ofMillis(900));
        assertFalse(host.server.log().toString().contains("/deeplink/"));

        TestHost.advance(Duration.ofMillis(100));
        assertTrue(host.server.log().toString().contains("POST /deeplink/" + TestHost.APP_KEY + " -> 200"));
        assertEquals(LINK, pref(PreferenceKey.STRING_LAST_DEFERRED_DEEP_LINK));
        assertEquals(1, result());
        // The SDK starts the link itself, targeting the app's own activity with LINK as data.
        Intent intent = started();
        assertEquals(LINK, intent.getDataString());
        assertEquals(AdbrixUnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void openTypes_firstThenBasicInALaterProcessThenDeeplinkAndDailyFirstOpenOnANewDay() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        TestHost.advance(Duration.ofSeconds(1));
        a.pause();
        // A day in the background, so the next process's first session falls on a new day.
        TestHost.advance(Duration.ofDays(1));

        newProcess(false);
        ActivityController<AdbrixUnityPlayerActivity> b = launch();
        TestHost.advance(Duration.ofSeconds(1));
        b.pause();
        TestHost.advance(Duration.ofSeconds(61));
        b.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("legendofmarmot://stage?abx_tid=t1")));
        b.resume();
        TestHost.advance(Duration.ofSeconds(1));
        // The later process opens with basic_open and logs daily_first_open; after 61 s away,
        // resuming with a link ends that session and starts one with open_type deeplink_open, with
        // no separate deeplink_open event.
        assertEquals(List.of("custom:start_session", "custom:daily_first_open", "custom:end_session", "custom:start_session"), host.eventKeys());
        assertEquals(List.of("string:basic_open", "string:deeplink_open"), openTypes());
        // Index 3 is the second start_session, which carries the link's abx_tid.
        assertEquals("string:t1", param(host.server.events().get(3), "abx:deeplink_adkey"));
        // The server is new, and a later process does not query for a deferred link.
        assertFalse(host.server.log().toString().contains("/deeplink/")); // queried on the first open only
    }

    @Test
    public void timeoutBoundary_sixtySecondsAfterThePauseAndAfterTheStart() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        TestHost.advance(Duration.ofSeconds(1));
        a.pause();
        // One millisecond short of a minute: when the check runs 60 s after the pause, the app is
        // already back, so no end_session is sent.
        TestHost.advance(Duration.ofMillis(59_999));
        a.resume();
        TestHost.advance(Duration.ofSeconds(1)); // the check finds the app in front
        assertEquals(START, host.eventKeys());

        a.pause();
        // Exactly 60 s after the pause is enough to end the session.
        TestHost.advance(Duration.ofSeconds(60));
        a.resume();
        TestHost.settle();
        List<String> ended = List.of("custom:start_session", "custom:end_session", "custom:start_session");
        assertEquals(ended, host.eventKeys());

        a.pause(); // at the start's own millisecond: 60 s later the session is not over a minute old
        TestHost.advance(Duration.ofSeconds(60));
        a.resume();
        TestHost.settle();
        // Unchanged: the session that started at the pause's own millisecond is not ended.
        assertEquals(ended, host.eventKeys());
    }

    @Test
    public void aLaterPauseSupersedesTheCheckOfAnEarlierOne() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        TestHost.advance(Duration.ofSeconds(1));
        a.pause();
        TestHost.advance(Duration.ofSeconds(5));
        a.resume();
        TestHost.advance(Duration.ofSeconds(5));
        a.pause();
        // The first pause's check came due at 61 s and found a later pause pending, so it ended
        // nothing.
        TestHost.advance(Duration.ofSeconds(55)); // the first pause's check, 50 s after the second pause
        assertEquals(START, host.eventKeys());
        // Now 61 s after the second pause: its own check ends the session.
        TestHost.advance(Duration.ofSeconds(6));
        assertEquals(List.of("custom:start_session", "custom:end_session"), host.eventKeys());
    }

    @Test
    public void staleSession_leftOpenIsEndedAtTheNextStartButAnEndedOneIsNot() throws Exception {
        host.init();
        launch();
        TestHost.advance(Duration.ofSeconds(2));
        // The open session's id, which the next process should end.
        String sessionId = host.event("start_session").getString("session_id");

        newProcess(false); // killed without a pause
        ActivityController<AdbrixUnityPlayerActivity> b = launch();
        // The new process's launch first ends the session left open, under its old id, and then
        // starts a new one.
        assertEquals(List.of("custom:end_session", "custom:start_session"), host.eventKeys());
        assertEquals(sessionId, host.event("end_session").getString("session_id"));

        TestHost.advance(Duration.ofSeconds(1));
        b.pause();
        TestHost.advance(Duration.ofSeconds(61));
        // The previous process already sent its end_session during the 61 s, so the new process
        // finds nothing left open and only starts.
        newProcess(false);
        launch();
        assertEquals(START, host.eventKeys());
    }

    @Test
    public void duplicateDeepLink_sameAbxTidIsIgnoredAlsoInANewSession() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        resumeWith(a, "legendofmarmot://stage?abx_tid=t1");
        // Same abx_tid t1 with a different path: treated as a duplicate and not reported.
        resumeWith(a, "legendofmarmot://shop?abx_tid=t1");
        a.pause();
        TestHost.advance(Duration.ofSeconds(61));
        a.resume(); // a new session, opened by the same link
        TestHost.settle();
        // A new abx_tid, t2, gives a second deeplink_open.
        resumeWith(a, "legendofmarmot://stage?abx_tid=t2");
        resumeWith(a, "legendofmarmot://stage?no=1"); // no abx_tid: not an app deep link
        assertEquals(List.of("custom:start_session", "custom:deeplink_open", "custom:end_session",
                "custom:start_session", "custom:deeplink_open"), host.eventKeys());
        // The new session opened by the already-seen t1 link counts as basic_open, not as a
        // deeplink open.
        assertEquals(List.of("string:first_open", "string:basic_open"), openTypes());
    }

    @Test
    public void aHashInADeepLinkStaysInItsAbxTid() throws Exception {
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> a = launch();
        TestHost.advance(Duration.ofSeconds(1));
        a.pause();
        TestHost.advance(Duration.ofSeconds(61));
        // In URI syntax "#2" would be the fragment, but the expected ad key t1#2 shows the SDK's
        // value runs past the '#'.
        a.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("legendofmarmot://stage?abx_tid=t1#2")));
        a.resume();
        TestHost.settle();
        // Events at this point are start, end, start; index 2 is the session opened by the link.
        assertEquals("string:t1#2", param(host.server.events().get(2), "abx:deeplink_adkey"));
    }

    @Test
    public void nothingIsLaunchedForNoConversionOrALinkOfAnotherApp() throws Exception {
        // The server holds a link only for another tid, so this install, with tid9, gets none.
        links.put("another_tid", LINK);
        host.init();
        launch();
        TestHost.advance(Duration.ofSeconds(1));
        assertEquals(0, result());
        assertNull(pref(PreferenceKey.STRING_LAST_DEFERRED_DEEP_LINK));
        assertNull(started());
        // Nothing is logged under abx.Job, so the empty answer was not treated as an error.
        assertTrue(ShadowLog.getLogsForTag("abx.Job").isEmpty()); // the answer is handled without an error

        otherApp();
        // tid9 now maps to a link only the other app opens; after a wiped restart the result is 1,
        // but the SDK starts nothing.
        links.put("tid9", "elsewhere://p");
        newProcess(true);
        launch();
        TestHost.advance(Duration.ofSeconds(1));
        assertEquals(1, result());
        assertNull(started());
    }

    @Test
    public void blockedDeferredLinkGoesToTheListenerOrCallbackElseItIsLaunched() throws Exception {
        links.put("tid9", LINK);
        host.init();
        // Blocking with a listener hands over the result name and the link, and the SDK launches
        // nothing.
        Adbrix.getInstance().blockDeferredDeepLinkLaunch((context, link) -> got.add(link.getResult() + " " + link.getDeepLink()));
        launch();
        TestHost.advance(Duration.ofSeconds(1));
        assertEquals(List.of("SUCCESS " + LINK), got);
        assertNull(started());

        ShadowInstallReferrerClient.referrer = "utm_source=ad"; // no abx_tid: the stand-in matches the adid
        newProcess(true);
        String other = "legendofmarmot://shop?item=5";
        // The server's link is keyed by the ad id that this process stored.
        links.put(pref(PreferenceKey.STRING_ADID), other);
        AdbrixBridge bridge = AdbrixBridge.getInstance();
        // Through the bridge: a listener registered with 0, blocking marked as invoked, and a
        // callback that receives the numeric result 1.
        bridge.registerAdbrixDeferredDeepLinkListener(0);
        bridge.setBlockDeferredDeepLinkLaunchInvoked(true);
        bridge.blockDeferredDeepLinkLaunch((result, link) -> got.add(result + " " + link));
        launch();
        TestHost.advance(Duration.ofSeconds(1));
        // A callback set after the fetch is handed the saved link at once, shown by the "saved"
        // entry.
        bridge.blockDeferredDeepLinkLaunch((result, link) -> got.add("saved " + result + " " + link));
        assertEquals(List.of("SUCCESS " + LINK, "1 " + other, "saved 1 " + other), got);
        assertNull(started());

        // Launches the saved deferred link into the app's own activity.
        bridge.launchActivityBySavedDeferredDeepLink(host.app);
        assertEquals(other, started().getDataString());
        otherApp();
        bridge.launchActivityByDeepLink(host.app, "elsewhere://p"); // only another app's activity opens it
        assertNull(started());
        TestHost.advance(Duration.ofDays(1));
        bridge.launchActivityBySavedDeferredDeepLink(host.app); // saved on another day
        assertNull(started());

        ShadowInstallReferrerClient.referrer = TID_REFERRER;
        newProcess(true);
        bridge.registerAdbrixDeferredDeepLinkListener(0); // registered but not blocked: launched
        launch();
        TestHost.advance(Duration.ofSeconds(1));
        assertEquals(LINK, started().getDataString());
    }
}

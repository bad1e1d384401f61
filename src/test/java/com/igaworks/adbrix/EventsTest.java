/*
 * Robolectric tests of logEvent after init. Events are checked against the name rules, filtered
 * and typed, stored in the events database, and sent to the server by count threshold, by flush,
 * or at once for abx: events. start gives each test a host with its own config and an optional
 * stored device id, then launches an activity so that a session is open. sent, param and
 * host.eventKeys read back what the server received in group:name form. The tests cover item
 * paging with sales, logout clearing user properties, property key limits, blocked events,
 * sampling by device id, failed sends and stored event fields.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** logEvent after init, as the app calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private TestHost host;
    /**
     * The same singleton serves every test; host.init inside start initialises it again for each
     * test.
     */
    private final Adbrix adbrix = Adbrix.getInstance();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Init against a stand-in serving config, then a launched activity: in foreground, session started. */
    private ActivityController<AdbrixUnityPlayerActivity> start(JSONObject config, String storedAdid) throws Exception {
        // Unlike BridgeTest, the empty second object pairs no device id with a link.
        host = TestHost.start(config, new JSONObject());
        if (storedAdid != null) {
            // The device id is written before init so that the SDK reads it; the sampling test
            // depends on this.
            host.app.getSharedPreferences("shared_prefs:com.igaworks.adbrix", 0).edit()
                    .putString(PreferenceKey.STRING_ADID.getKey(), storedAdid).commit();
        }
        host.init();
        ActivityController<AdbrixUnityPlayerActivity> activity = Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();
        return activity;
    }

    private ActivityController<AdbrixUnityPlayerActivity> start() throws Exception {
        return start(new JSONObject(), null);
    }

    private void log(String... names) {
        for (String name : names) {
            adbrix.logEvent(name);
        }
        TestHost.settle();
    }

    private void flush() {
        adbrix.flushAllEvents();
        TestHost.settle();
    }

    /** Events the stand-in received under "group:name". */
    private List<JSONObject> sent(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : host.server.events()) {
            // Events are matched on group and event_name joined by a colon, the same form that
            // eventKeys uses.
            if (key.equals(event.optString("group") + ":" + event.optString("event_name"))) {
                found.add(event);
            }
        }
        return found;
    }

    private JSONObject param(String key) {
        // Takes the first matching event and throws IndexOutOfBoundsException if none was sent.
        return sent(key).get(0).optJSONObject("param");
    }

    @Test
    public void logEventIsStoredAndSentTyped() throws Exception {
        start();
        adbrix.logEvent("level_up", new JSONObject().put("level", 3).put("mode", "hard"));
        TestHost.settle();
        // The custom event stays stored and is not sent until a flush, because start_session has
        // already gone.
        assertEquals(1, adbrix.getEventsDao().getEventCount());
        assertTrue(sent("custom:level_up").isEmpty());

        flush();
        JSONObject param = param("custom:level_up");
        assertEquals("long:3", param.get("level"));
        assertEquals("string:hard", param.get("mode"));
        assertEquals(0, adbrix.getEventsDao().getEventCount());
    }

    @Test
    public void itemsGoInPagesOf100() throws Exception {
        start();
        // The session event's log id is the prev_id that every page must carry.
        String before = sent("custom:start_session").get(0).getString("log_id");
        JSONArray items = new JSONArray();
        for (int i = 0; i < 250; i++) {
            // Quantity cycles through 1, 2 and 3, so item 4 has quantity 2 and sales of 2.0 × 2 =
            // 4.0.
            items.put(new JSONObject().put("abx:product_id", "p" + i).put("abx:price", 2).put("abx:quantity", i % 3 + 1));
        }
        adbrix.logEvent("abx:purchase", new JSONObject().put("abx:order_id", "o1").put("abx:items", items));
        TestHost.settle();

        List<JSONObject> pages = sent("abx:purchase");
        // 250 items split into pages of 100, 100 and 50, numbered by abx:page from 1.
        assertEquals(3, pages.size());
        Set<String> itemIds = new HashSet<>();
        for (int p = 0; p < 3; p++) {
            JSONObject param = pages.get(p).getJSONObject("param");
            assertEquals("long:" + (p + 1), param.get("abx:page"));
            assertEquals("string:o1", param.get("abx:order_id"));
            // only the last page stores the paged log id as prev id, so no page sees another's
            assertEquals(before, pages.get(p).getString("prev_id"));
            JSONArray page = param.getJSONArray("abx:items");
            assertEquals(p < 2 ? 100 : 50, page.length());
            for (int j = 0; j < page.length(); j++) {
                // Item index across the pages: page index 2 at position 5 is item 205.
                int i = p * 100 + j;
                JSONObject item = page.getJSONObject(j);
                assertEquals("string:p" + i, item.get("abx:product_id"));
                assertEquals("double:" + 2.0 * (i % 3 + 1), item.get("abx:sales"));
                itemIds.add(item.getString("abx:item_id"));
            }
        }
        // Every item was given its own distinct abx:item_id.
        assertEquals(250, itemIds.size());
        log("after_purchase");
        flush();
        // After paging, the next event's prev_id is the log id of the last page.
        assertEquals(pages.get(2).getString("log_id"), sent("custom:after_purchase").get(0).getString("prev_id"));
    }

    @Test
    public void logoutClearsUserProperties() throws Exception {
        start();
        adbrix.setUserProfile("level", 3);
        TestHost.settle();
        assertTrue(adbrix.getUserPropertyProvider().hasProperty("c:level"));
        String snapshotId = adbrix.getPreference().getString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), null);

        log("abx:login"); // settled before the next: an event logged during a send waits for the next one
        log("abx:logout");
        assertEquals(1, sent("abx:login").size());
        assertEquals(1, sent("abx:logout").size());
        // Logout removes the property from memory and from storage, and it issues a new snapshot
        // id.
        assertFalse(adbrix.getUserPropertyProvider().hasProperty("c:level"));
        JSONObject stored = adbrix.getPreference().getJsonObject(PreferenceKey.JSON_OBJECT_USER_PROPERTY.getKey(), null);
        assertTrue(stored == null || !stored.has("c:level"));
        assertNotEquals(snapshotId, adbrix.getPreference().getString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), null));
    }

    @Test
    public void nameRule() throws Exception {
        start();
        // 32 characters, the longest name accepted; one more character is rejected.
        String max = "abcdefghijklmnopqrstuvwxyz-_0123";
        // Rejected: null, empty, one character, 33 characters, uppercase, a space, an empty or
        // uppercase name after abx:, and an unknown prefix.
        List<String> bad = Arrays.asList(null, "", "a", max + "4", "Level", "has space", "abx:", "abx:A", "my:event");
        for (String name : bad) {
            adbrix.logEvent(name);
        }
        // Two characters is the shortest name accepted, and the abx: prefix does not count toward
        // the 32.
        log("ab", max, "abx:" + max, "abx:x_y-9");
        flush();
        assertEquals(Arrays.asList("custom:start_session", "custom:ab", "custom:" + max, "abx:" + max, "abx:x_y-9"), host.eventKeys());
        for (String name : bad) {
            // Each rejected name is logged with this prefix, followed by a reason in parentheses.
            assertTrue(name, ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("logEvent - Wrong Event Name : " + name + " (")));
        }
    }

    @Test
    public void propertyFilteringAndKeyMax() throws Exception {
        // Allows at most 9 property keys per event.
        start(new JSONObject().put("property_key_max", 9), null);
        // Of these ten keys, Bad_Key is dropped for its uppercase, obj and arr for their value
        // types, and tenth is the one over the limit.
        adbrix.logEvent("props", new JSONObject()
                .put("str", "x").put("num", 3).put("big", 1L << 40).put("dbl", 1.5).put("flag", false)
                .put("Bad_Key", 1).put("obj", new JSONObject().put("a", 1)).put("arr", new JSONArray().put(1))
                .put("ninth", 9).put("tenth", 10));
        flush();
        // keys are counted in order, valid or not; the key past property_key_max truncates
        JSONObject param = param("custom:props");
        assertEquals("string:x", param.get("str"));
        assertEquals("long:3", param.get("num"));
        // 1 << 40 is beyond the int range and still arrives typed as long.
        assertEquals("long:" + (1L << 40), param.get("big"));
        assertEquals("double:1.5", param.get("dbl"));
        assertEquals("boolean:false", param.get("flag"));
        assertEquals("long:9", param.get("ninth"));
        for (String key : new String[] {"Bad_Key", "obj", "arr", "tenth"}) {
            assertFalse(key, param.has(key));
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("logEvent - Property Truncated : Limit Exceeded tenth")));
    }

    @Test
    public void blockedEventsAreDropped() throws Exception {
        // Blocked entries match the full group:name, so abx:blocked_ev, which is not listed, still
        // goes out.
        start(new JSONObject().put("blocked_events", new JSONArray().put("custom:blocked_ev").put("abx:purchase")), null);
        log("blocked_ev", "abx:purchase", "abx:blocked_ev", "kept");
        flush();
        assertEquals(Arrays.asList("custom:start_session", "abx:blocked_ev", "custom:kept"), host.eventKeys());
    }

    @Test
    public void samplingByAdIdThreshold() throws Exception {
        String adid = "uuid:0f5c3c1e-sampled-device";
        // Recomputes the bucket the SDK is expected to derive: the first four SHA-256 bytes read
        // as an unsigned little-endian int, taken mod 10_000_000 and then mod 100, which gives a
        // value from 0 to 99.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(adid.getBytes(StandardCharsets.UTF_8));
        long bucket = (ByteBuffer.wrap(digest).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL) % 10_000_000 % 100;
        // An event is kept only when its bucket is below the percentage, so at_bucket is dropped
        // and over_bucket kept; abx:purchase at 0 is dropped, while abx:login is sent despite its
        // 0 and unlisted events always pass.
        JSONObject percents = new JSONObject().put("custom:at_bucket", bucket).put("custom:over_bucket", bucket + 1)
                .put("abx:login", 0).put("abx:purchase", 0);
        // Type 1 with eventProbabilities turns sampling on, and the stored device id fixes the
        // bucket.
        start(new JSONObject().put("event_sampling", new JSONObject().put("type", 1).put("eventProbabilities", percents)), adid);
        log("at_bucket", "over_bucket", "unlisted", "abx:purchase", "abx:login");
        flush();
        assertEquals(Arrays.asList("custom:start_session", "custom:over_bucket", "custom:unlisted", "abx:login"), host.eventKeys());
    }

    @Test
    public void sendThresholds() throws Exception {
        ActivityController<AdbrixUnityPlayerActivity> activity = start();
        // Every log call settles, yet the 30 custom events stay queued, with only start_session
        // sent.
        for (int i = 1; i <= 30; i++) {
            log("ev_" + i);
        }
        assertEquals(1, host.server.events().size());
        // The 31st queued event triggers a send of all 31, taking the count from 1 to 32.
        log("ev_31");
        assertEquals(32, host.server.events().size());

        // abx:purchase goes at once and takes the queued plain event with it, from 32 to 34.
        log("plain", "abx:purchase");
        assertEquals(34, host.server.events().size());
        // A single queued custom event waits until the flush sends it, from 34 to 35.
        log("flushed");
        assertEquals(34, host.server.events().size());
        flush();
        assertEquals(35, host.server.events().size());

        log("on_pause");
        // Pausing sends the queue, so on_pause arrives.
        activity.pause();
        TestHost.settle();
        assertEquals(1, sent("custom:on_pause").size());
        // In the background a custom event stays queued.
        log("in_background");
        assertTrue(sent("custom:in_background").isEmpty());
        assertEquals(1, adbrix.getEventsDao().getEventCount());
        // An abx: event goes at once even in the background, and takes the stored one along.
        log("abx:in_background");
        assertEquals(1, sent("custom:in_background").size());
        assertEquals(0, adbrix.getEventsDao().getEventCount());
    }

    @Test
    public void failedSendPutsEventsBack() throws Exception {
        start();
        String url = System.getProperty("adbrix.server.url");
        // The base is read on each request, so adding "/down?" sends later calls to a missing
        // path, with the endpoint and key ending up in the query.
        System.setProperty("adbrix.server.url", url + "/down?");
        log("abx:purchase");
        log("queued_meanwhile");
        // Three steps of three seconds give retries time to run, and both events are still stored
        // afterwards.
        for (int i = 0; i < 3; i++) {
            TestHost.advance(Duration.ofSeconds(3));
        }
        assertTrue(host.server.log().stream().anyMatch(l -> l.startsWith("POST /down -> 404")));
        // Only start_session got through.
        assertEquals(1, host.server.events().size());
        assertEquals(2, adbrix.getEventsDao().getEventCount());

        System.setProperty("adbrix.server.url", url);
        flush();
        // Restoring the base and flushing sends the put-back events in their original order.
        assertEquals(Arrays.asList("custom:start_session", "abx:purchase", "custom:queued_meanwhile"), host.eventKeys());
        assertEquals(0, adbrix.getEventsDao().getEventCount());
    }

    @Test
    public void storedEventsKeepTheirUserPropertiesAndSnapshotId() throws Exception {
        start();
        JSONObject event = new JSONObject().put("event_name", "kept").put("group", "custom")
                .put("user_snapshot_id", "snap-1").put("user_properties", new JSONObject().put("c:level", "long:3"));
        // Inserting straight through the DAO checks that a round trip keeps both fields.
        adbrix.getEventsDao().insertEvents(new JSONArray().put(event));
        JSONArray loaded = adbrix.getEventsDao().loadEvents();
        // The inserted event is read as the last row, after anything stored during start.
        JSONObject last = loaded.getJSONObject(loaded.length() - 1);
        assertEquals("snap-1", last.getString("user_snapshot_id"));
        assertEquals("long:3", last.getJSONObject("user_properties").getString("c:level"));
    }

    @Test
    public void pagingFiltersItemsAndComputesSales() throws Exception {
        // Allows at most 6 keys per item.
        start(new JSONObject().put("property_key_max", 6), null);
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("abx:price", 1000).put("abx:quantity", 2).put("abx:discount", 100)
                        .put("Bad", 1).put("obj", new JSONObject()).put("sixth", "y").put("cut_off", "x"))
                .put(new JSONObject())
                .put(new JSONObject().put("abx:price", 2.5));
        adbrix.logEvent("abx:purchase", new JSONObject().put("abx:items", items));
        TestHost.settle();
        adbrix.logEvent("abx:refund", new JSONObject().put("abx:items", new JSONArray()));
        TestHost.settle();

        JSONObject param = param("abx:purchase");
        assertEquals("long:1", param.get("abx:page"));
        JSONArray page = param.getJSONArray("abx:items");
        assertEquals(2, page.length());
        JSONObject first = page.getJSONObject(0);
        // Sales are price × quantity − discount: 1000 × 2 − 100 = 1900.0.
        assertEquals("double:1900.0", first.get("abx:sales"));
        // Kept keys stay in input order: Bad and obj are dropped but still counted, so sixth fits
        // and cut_off is cut; item_id and sales are appended outside the limit.
        assertEquals(Arrays.asList("abx:price", "abx:quantity", "abx:discount", "sixth", "abx:item_id", "abx:sales"), keys(first));
        // With no quantity or discount, sales equal the price.
        assertEquals("double:2.5", page.getJSONObject(1).get("abx:sales"));
        // an empty list is one plain event, with no page
        assertNull(param("abx:refund").opt("abx:page"));
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        // Key order follows the JSONObject's own iteration, which the key-order assertion depends
        // on.
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}

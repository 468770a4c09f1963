/*
 * Exercises the tracking queue: which counters it accepts, how a record is built, how the queue is
 * saved and reloaded, and how syncing sends records to a local GameServer and removes them once
 * the server answers. Each test starts the app, stores a user with refId ref-7 and empties the
 * queue. Tests that start a server stop it afterwards. Because answers arrive asynchronously,
 * waitFor idles the main looper until both the server's record count and the queue length reach
 * the expected values.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.saveUser;
import static com.fenrera.jungletheme.TestSupport.settle;
import static com.fenrera.jungletheme.TestSupport.startServer;
import static com.fenrera.jungletheme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private GameServer server;

    @Before
    public void startApp() throws Exception {
        TestSupport.start();
        saveUser("ref-7", "");
        Track.get().getTrackingData().clear();
    }

    @After
    public void stopServer() throws Exception {
        // Only the sync and connection tests start a server, so the other tests skip the stop and
        // the settle.
        if (server != null) {
            server.stop();
            // Lets the tracking connection see the close before the next test.
            settle();
        }
    }

    /**
     * Joins the Kingdom of each record with spaces, giving a one-line order check such as "a b c".
     */
    private static String kingdoms(List<JSONObject> records) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject record : records) {
            names.append(record.getString("Kingdom")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void countersAreQueuedAndNoiseOrOversizeDropped() throws Exception {
        // A Class beginning with JS: DEBUG:: and a 600-character Class are both rejected, so
        // nothing is queued.
        Track.trackCounterCpp("game", "level", "JS: DEBUG:: loaded", "", "", "", "", "1", "");
        Track.trackCounter("game", "level", "x".repeat(600), "", "", "", "", "1", "");
        assertEquals(0, Track.get().getNumEntries());

        // Even with null arguments the record reads Family as empty and Count as 0. It also
        // carries the stored refId, build 1 and the same track id as its queue entry.
        Track.trackCounterCpp("game", "level", "won", "3", null, "", "", null, "");
        JSONObject record = lastRecord();
        assertEquals("won", record.getString("Class"));
        assertEquals("", record.getString("Family"));
        assertEquals("0", record.getString("Count"));
        assertEquals("ref-7", record.getString(Track.REFID));
        assertEquals("1", record.getString(Track.BUILD));
        assertEquals(Track.get().getTrackingData().get(0).getInt(Track.TRACKID), record.getInt(Track.TRACK_ID_STR));
    }

    @Test
    public void queueSurvivesSaveAndLoad() throws Exception {
        Track.trackCounter("first", "", "", "", "", "", "", "1", "");
        Track.trackCounter("second", "", "", "", "", "", "", "1", "");
        // origin is read after this first save; it must come back unchanged after the reload.
        Track.get().save();
        int origin = new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_track.json")).getInt("origin");

        // Clearing the singleton makes Track.get rebuild the queue from jm_native_track.json,
        // which must keep the saved order.
        Track.track = null;
        Track.get().save();
        assertEquals("first second", kingdoms(Track.get().getTrackingData().stream().map(e -> e.optJSONObject(Track.DATA)).toList()));
        assertEquals(origin, new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_track.json")).getInt("origin"));

        // A record tracked after the load takes an id that no loaded entry holds.
        Track.trackCounter("third", "", "", "", "", "", "", "1", "");
        assertEquals(3, Track.get().getTrackingData().stream().map(e -> e.optString(Track.TRACKID)).distinct().count());
    }

    @Test
    public void syncSendsTwoRecordsAtATimeAndTheAnswerRemovesThem() throws Exception {
        server = startServer(GameServer.TRACKING_PORT);
        Track.trackCounter("a", "", "", "", "", "", "", "1", "");
        Track.trackCounter("b", "", "", "", "", "", "", "1", "");
        Track.trackCounter("c", "", "", "", "", "", "", "1", "");
        // With two records per batch, c travels alone in the second batch, so this id marks the
        // final answer the server sends.
        String lastBatchId = Track.get().getTrackingData().get(2).getString(Track.TRACKID);

        Track.get().syncPendingTracking(true, false);
        // The test finishes only when the server holds all three records and the answers have
        // removed every entry.
        waitFor(() -> server.records().size() == 3 && Track.track.getNumEntries() == 0);
        assertEquals("a b c", kingdoms(server.records()));

        // The last answer again: ignored, so it neither removes nor sends anything.
        Track.trackCounter("d", "", "", "", "", "", "", "1", "");
        HashMap<String, String> ack = new HashMap<>();
        ack.put(Track.TRACKID, lastBatchId);
        ack.put("savedCount", "1");
        Track.respHandler("sync", new JSONObject(ack), true);
        // Settling gives any send wrongly started by the repeated answer time to reach the server
        // before the counts are checked.
        settle();
        assertEquals(1, Track.get().getNumEntries());
        assertEquals(3, server.records().size());
    }

    @Test
    public void recordsTooLongTogetherAreSentOneAtATime() throws Exception {
        server = startServer(GameServer.TRACKING_PORT);
        // Two 250-character values are too long for one message, so each is sent on its own, still
        // in order.
        Track.trackCounter("a", "", "x".repeat(250), "", "", "", "", "1", "");
        Track.trackCounter("b", "", "y".repeat(250), "", "", "", "", "1", "");

        Track.get().syncPendingTracking(true, false);
        waitFor(() -> server.records().size() == 2 && Track.track.getNumEntries() == 0);
        assertEquals("a b", kingdoms(server.records()));
    }

    @Test
    public void connectionQueuesWhileOpeningAndReconnectsAfterClose() throws Exception {
        server = startServer(GameServer.TRACKING_PORT);
        // Requests go through this Controller directly, bypassing the Track queue.
        Controller controller = new Controller("ws://tracking.example:9993/ws");
        // Both requests are made before the connection has opened, so they wait in a queue and
        // reach the server in order.
        for (String kingdom : new String[]{"one", "two"}) {
            HashMap<String, String> params = new HashMap<>();
            params.put("trackId", "1");
            params.put("tracking", "[{\"Kingdom\":\"" + kingdom + "\"}]");
            controller.sendRequest("track", "sync", params);
        }
        waitFor(() -> server.records().size() == 2);
        assertEquals("one two", kingdoms(server.records()));

        // Closing every server-side connection means the next request has to reconnect before it
        // is delivered.
        server.getConnections().forEach(connection -> connection.close());
        settle();
        HashMap<String, String> params = new HashMap<>();
        params.put("trackId", "1");
        params.put("tracking", "[{\"Kingdom\":\"three\"}]");
        controller.sendRequest("track", "sync", params);
        waitFor(() -> server.records().size() == 3);
    }
}

/*
 * Tests Friends: refreshing the playing and invitable friend lists from Graph calls into
 * jm_friends.json at most once a day, fetching the psFriends list from a local game server, and
 * downloading invitable friends' pictures from a local HTTP server. Each test first logs in to
 * Facebook with the user_friends permission and runs the main looper so the login completes.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.saveUser;
import static com.fenrera.jungletheme.TestSupport.serve;
import static com.fenrera.jungletheme.TestSupport.settle;
import static com.fenrera.jungletheme.TestSupport.startServer;
import static com.fenrera.jungletheme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void startAndLogIn() throws Exception {
        TestSupport.start();
        FacebookWrapper.login("public_profile,user_friends");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject stored() throws Exception {
        return new JSONObject(Cocos2dxLocalStorage.getItem("jm_friends.json"));
    }

    /**
     * Each Graph request is logged under "Facebook" with a line starting "GET ", so counting those
     * lines counts requests made.
     */
    private static long graphCalls() {
        return ShadowLog.getLogsForTag("Facebook").stream().filter(item -> item.msg.startsWith("GET ")).count();
    }

    @Test
    public void updateFetchesPlayingThenInvitableFriendsOnceADay() throws Exception {
        Friends.attemptUpdate();
        // One update makes two requests, playing friends then invitable friends, before the stored
        // lists are read.
        waitFor(() -> graphCalls() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject friends = stored();
        assertEquals(2, friends.getJSONArray("playingFriends").length());
        assertEquals(3, friends.getJSONArray("invitableFriends").length());
        assertTrue(friends.getLong("lastUpdate") > 0);

        // A second update on the same day makes no new request, because lastUpdate was just
        // written.
        Friends.attemptUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, graphCalls());
    }

    @Test
    public void psFriendsComeFromTheGameServer() throws Exception {
        // The game server listens on the friends port and is stopped in finally so later tests can
        // bind it again.
        GameServer server = startServer(GameServer.FRIENDS_PORT);
        try {
            // Three syncs are made, with an empty refId, with "r-0" and with "r-1"; the test waits
            // until the stored psFriends list has one entry and expects its refId to be "r-0".
            saveUser("", "fb-0");
            Friends.syncPsFriends();
            saveUser("r-0", "fb-0");
            Friends.syncPsFriends();
            saveUser("r-1", "fb-1");
            Friends.syncPsFriends();
            waitFor(() -> {
                try {
                    return stored().getJSONArray("psFriends").length() == 1;
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals("r-0", stored().getJSONArray("psFriends").getJSONObject(0).getString("refId"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void randomInvitableFriendsComeWithTheirDownloadedPictures() throws Exception {
        // The same PNG is served for all three invitable ids, and hits records every request the
        // server receives.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/lives.png"));
        Map<String, byte[]> pictures = new HashMap<>();
        for (String id : new String[]{"inv-1", "inv-2", "inv-3"}) {
            pictures.put("/pictures/" + id + ".jpg", picture);
        }
        List<String> hits = new ArrayList<>();
        HttpServer server = serve(pictures, hits);
        try {
            FacebookWrapper.getInvitableFriends();
            waitFor(() -> graphCalls() == 1);
            settle();
            Friends.downloadTopKInvitableFriends(3);
            // Pictures are saved under the friend's name, so the file for the last friend signals
            // that the downloads are done; three hits mean one request per friend.
            waitFor(() -> new File(Util.getFilesDirPath(), "Eli Moss.jpg").exists());
            settle();
            assertEquals(3, hits.size());

            Bitmap[] bitmaps = new Bitmap[2];
            String[] names = new String[2];
            // getRandomInvitable fills the given arrays and returns a non-negative value when it
            // succeeds.
            assertTrue(Friends.getRandomInvitable(bitmaps, names, 2) >= 0);
            // The size is read from the downloaded picture (48 px); a path that misses it would not give it.
            assertEquals(48, bitmaps[1].getWidth());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Checks Util's file helpers against a local HttpServer on port 8089 that serves the files map,
 * answers 404 for other paths and logs each requested path in hits. Downloads finish
 * asynchronously and report back through a script call, so tests wait on scripts() or hits before
 * reading the files directory. A new server is started before each test and stopped after it, so
 * port 8089 is free again for the next test.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastCallback;
import static com.fenrera.jungletheme.TestSupport.scripts;
import static com.fenrera.jungletheme.TestSupport.serve;
import static com.fenrera.jungletheme.TestSupport.settle;
import static com.fenrera.jungletheme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilFilesTest {
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void startApp() throws Exception {
        TestSupport.start();
        Util.initJSComplete();
        server = serve(files, hits);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(String name) throws Exception {
        // Reads a downloaded file as UTF-8 from the app's files directory.
        return new String(Files.readAllBytes(new File(Util.getFilesDirPath(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsArePlainOrGunzippedThenReported() throws Exception {
        files.put("/levels.json", "{\"level\":1}".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("{\"level\":2}".getBytes(StandardCharsets.UTF_8));
        }
        files.put("/more.json.gz", gz.toByteArray());

        // A plain download writes the body under the given name and calls dl.done once with the
        // given JSON.
        Util.downloadFile("levels.json", "http://localhost:8089/levels.json", "", "dl.done", "{\"file\":\"levels\"}");
        waitFor(() -> scripts().size() == 1);
        assertEquals("{\"level\":1}", read("levels.json"));
        assertEquals("levels", lastCallback("dl.done").getString("file"));

        // With the .gz suffix the path fetched is /more.json.gz, the only one served, and its body
        // is gunzipped before being saved as more.json.
        Util.downloadFile("more.json", "http://localhost:8089/more.json", ".gz", "dl.done", "{\"file\":\"more\"}");
        waitFor(() -> scripts().size() == 2);
        assertEquals("{\"level\":2}", read("more.json"));

        // A 404 leaves no file and no callback; waiting on hits and then settling shows that no
        // third script call arrives.
        Util.downloadFile("gone.json", "http://localhost:8089/gone.json", "", "dl.done", "{}");
        waitFor(() -> hits.contains("/gone.json"));
        settle();
        assertEquals(2, scripts().size());
        assertFalse(Util.fileExists("gone.json"));
    }

    @Test
    public void imageListDownloadsOnlyMissingFilesAtMostTwentyEvery30Seconds() throws Exception {
        StringBuilder list = new StringBuilder();
        // Lists 22 images as url,name pairs, each pair ending in a semicolon.
        for (int i = 0; i < 22; i++) {
            files.put("/img" + i + ".png", new byte[]{(byte) i});
            list.append("http://localhost:8089/img").append(i).append(".png,img").append(i).append(".png;");
        }
        Cocos2dxLocalStorage.setItem("imageList", list.toString());
        // img0.png already exists, so 21 images are missing. At 20 per call, img1 to img20 are
        // fetched and img21 waits.
        Files.write(new File(Util.getFilesDirPath(), "img0.png").toPath(), new byte[]{0});

        Util.downloadImages("imageList");
        waitFor(() -> hits.size() == 20 && new File(Util.getFilesDirPath(), "img20.png").exists());
        assertFalse(hits.contains("/img0.png"));
        assertFalse(hits.contains("/img21.png"));

        // A second call made at once fetches nothing, because 30 seconds have not passed.
        Util.downloadImages("imageList");
        settle();
        assertEquals(20, hits.size());
    }

    @Test
    public void fileListRecordFollowsTheFiles() throws Exception {
        Files.write(new File(Util.getFilesDirPath(), "a.png").toPath(), new byte[]{1});
        assertTrue(Util.fileExists("a.png"));
        List<String> names = List.of(Util.getFileList());
        assertTrue(names.contains("a.png"));
        // After these calls the name is also recorded as true in jm_file_list.json.
        assertTrue(new JSONObject(Cocos2dxLocalStorage.getItem("jm_file_list.json")).getBoolean("a.png"));

        // Deleting removes both the file and its entry in that record.
        assertTrue(Util.deleteFile("a.png"));
        assertFalse(Util.fileExists("a.png"));
        assertFalse(new JSONObject(Cocos2dxLocalStorage.getItem("jm_file_list.json")).has("a.png"));
    }
}

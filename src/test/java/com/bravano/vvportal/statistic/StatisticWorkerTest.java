/*
 * Tests StatisticWorker's batching: events are kept as files in the statistic folder and sent as a
 * zip holding statistic.json, with the app token and the events in order, once 99 are collected or
 * the newest is a day after the oldest; a batch whose upload fails stays on disk and is sent with
 * a later upload. The event helpers hand their work to the app executor, so settle drains it
 * before checks, while add is checked right after it returns.
 */
package com.bravano.vvportal.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticWorkerTest {
    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = MyApplication.instance;
        // The token appears in both the upload's name and the pack's app_token.
        app.appInfo.appToken = "tok";
        // the start's own work (a first start renames the old folders away) ends first
        settle();
        server = new StubServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the events handed to the app's executor. */
    private void settle() throws Exception {
        app.executorService.shutdown();
        // Fails if the queued work takes longer than 30 seconds; a new pool replaces the shut one.
        assertTrue(app.executorService.awaitTermination(30, TimeUnit.SECONDS));
        app.executorService = Executors.newCachedThreadPool();
    }

    private static JSONObject pack(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.getName().endsWith("statistic.json")) {
                    return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // Reached only when no entry's name ends with statistic.json.
        throw new AssertionError("no statistic.json");
    }

    @Test
    public void eventsUploadedWhenCountReached() throws Exception {
        // 98 events stay below the count; the 99th, the open_book event, sends all 99, with itself
        // at index 98.
        for (int i = 0; i < 98; i++) {
            StatisticWorker.viewDetail(i, 3, 1);
        }
        settle();
        assertEquals(0, server.uploads.size());

        StatisticWorker.openCloseBook(true, 7, 3, 12, 555L, true);
        settle();
        assertEquals(1, server.uploads.size());
        assertTrue(server.uploads.get(0).getKey().matches("statupload\\.portal\\.example/temp/tok_and\\d+\\.zip"));
        JSONObject pack = pack(server.uploads.get(0).getValue());
        assertEquals("tok", pack.getString("app_token"));
        JSONArray events = pack.getJSONArray("events");
        assertEquals(99, events.length());
        assertEquals("view_detail", events.getJSONObject(0).getString("event"));
        JSONObject open = events.getJSONObject(98);
        assertEquals("open_book", open.getString("event"));
        assertEquals(12, open.getInt("page_no"));
        assertEquals(1, open.getInt("is_buy"));
        // A sent batch leaves no files behind.
        assertEquals(0, FileTool.getStatisticHomeDir().listFiles().length);
    }

    private static JSONObject at(long time) throws Exception {
        return new JSONObject().put("event", "view_detail").put("time", time);
    }

    @Test
    public void eventsUploadedADayAfterTheOldestAndFailedUploadSentLater() throws Exception {
        long t = System.currentTimeMillis() / 1000;
        StatisticWorker.add(at(t));
        // t + 86399 seconds is still inside a day of the oldest event; t + 86400 reaches it and
        // sends all 3 at once.
        StatisticWorker.add(at(t + 24 * 60 * 60 - 1));
        assertEquals(0, server.uploads.size());
        StatisticWorker.add(at(t + 24 * 60 * 60));
        assertEquals(1, server.uploads.size());
        assertEquals(3, pack(server.uploads.get(0).getValue()).getJSONArray("events").length());

        int port = server.port();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the server stopped, requests go through a proxy at its closed port, so this
        // day-spanning pair fails to send and stays as one file.
        System.setProperty("http.proxyPort", String.valueOf(port));
        StatisticWorker.add(at(t));
        StatisticWorker.add(at(t + 24 * 60 * 60));
        assertEquals(1, FileTool.getStatisticHomeDir().listFiles().length);

        Thread.sleep(1100);
        server = new StubServer().start();
        // Two more events, one dated a day before t, make a new batch; it and the kept one are
        // both sent, giving two uploads.
        StatisticWorker.add(at(t - 24 * 60 * 60));
        StatisticWorker.clickVideo(7, 3, 4, 555L, 9);
        settle();
        assertEquals(2, server.uploads.size());
        String kinds = "";
        for (int i = 0; i < 2; i++) {
            JSONArray events = pack(server.uploads.get(i).getValue()).getJSONArray("events");
            // Each pack's second event tells them apart: the kept batch's is view_detail with no
            // media_id, read as 0, and the new one's is click_video with media_id 9.
            kinds += events.getJSONObject(1).optString("event") + events.getJSONObject(1).optInt("media_id") + " ";
        }
        assertTrue(kinds, kinds.contains("view_detail0") && kinds.contains("click_video9"));
        assertEquals(0, FileTool.getStatisticHomeDir().listFiles().length);
    }
}

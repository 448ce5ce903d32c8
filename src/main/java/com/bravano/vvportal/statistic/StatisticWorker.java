package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics. Each event is added, one JSON line, to a file in FileTool's statistic folder.
 * When Const.STATISTIC_INTERVAL_COUNT events wait there, or a new event comes
 * Const.STATISTIC_INTERVAL_TIME_AT_SEC or more after the oldest, they are packed into a statistic folder that FileTool
 * names, zipped beside it and uploaded to Const.STATISTIC_URL with every earlier zip not sent yet.
 * A zip is deleted once the server took it.
 */
public class StatisticWorker {
    private static final String EVENTS_FILE = "events";
    private static final String PACK_FILE = "statistic.json";

    /** A detail page was opened: itemType 1 book, 2 series. */
    public static void viewDetail(int itemId, int companyId, int itemType) {
        try {
            record(new JSONObject().put("event", "view_detail").put("item_id", itemId)
                    .put("company_id", companyId).put("item_type", itemType));
        } catch (JSONException e) {
            LogTool.error(e);
        }
    }

    /** A book was opened (open) or closed in the viewer at pageNo; serialNo ties the two together. */
    public static void openCloseBook(boolean open, int bookId, int companyId, int pageNo, long serialNo, boolean isBuy) {
        try {
            record(new JSONObject().put("event", open ? "open_book" : "close_book").put("book_id", bookId)
                    .put("company_id", companyId).put("page_no", pageNo).put("serial_no", serialNo)
                    .put("is_buy", isBuy ? 1 : 0));
        } catch (JSONException e) {
            LogTool.error(e);
        }
    }

    /** A page's video was started. */
    public static void clickVideo(int bookId, int companyId, int pageNo, long serialNo, int mediaId) {
        try {
            record(new JSONObject().put("event", "click_video").put("book_id", bookId)
                    .put("company_id", companyId).put("page_no", pageNo).put("serial_no", serialNo)
                    .put("media_id", mediaId));
        } catch (JSONException e) {
            LogTool.error(e);
        }
    }

    private static void record(final JSONObject event) throws JSONException {
        event.put("time", System.currentTimeMillis() / 1000);
        if (MyApplication.instance.member != null) {
            event.put("member_id", MyApplication.instance.member.id);
        }
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    add(event);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    static synchronized void add(JSONObject event) throws Exception {
        File events = new File(FileTool.getStatisticHomeDir(), EVENTS_FILE);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(events, true), StandardCharsets.UTF_8)) {
            out.write(event.toString() + "\n");
        }
        List<String> lines = Files.readAllLines(events.toPath(), StandardCharsets.UTF_8);
        long first = new JSONObject(lines.get(0)).getLong("time");
        if (lines.size() >= Const.STATISTIC_INTERVAL_COUNT
                || event.getLong("time") - first >= Const.STATISTIC_INTERVAL_TIME_AT_SEC) {
            pack(lines);
            events.delete();
            upload();
        }
    }

    /** Writes the events with the app's identity into a new statistic folder and zips it. */
    private static void pack(List<String> lines) throws Exception {
        AppInfo info = MyApplication.instance.appInfo;
        JSONArray array = new JSONArray();
        for (String line : lines) {
            array.put(new JSONObject(line));
        }
        JSONObject pack = new JSONObject()
                .put("app_id", Const.APP_ID)
                .put("app_token", info.appToken)
                .put("device_token", info.deviceToken)
                .put("os_id", info.osId)
                .put("os_version", info.osVersion)
                .put("version", info.curVersionName)
                .put("market_flag", MyApplication.instance.marketFlag)
                .put("events", array);
        File dir = FileTool.getStatisticFileDir();
        Files.write(new File(dir, PACK_FILE).toPath(), pack.toString().getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir.getParentFile(), dir.getName() + FileTool.ZIP_FILE_SUFFIX);
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.addFolder(dir);
        }
        FileTool.deleteDir(dir);
    }

    private static void upload() throws Exception {
        File[] zips = FileTool.getStatisticHomeDir().listFiles();
        if (zips == null) {
            return;
        }
        for (File zip : zips) {
            if (zip.getName().endsWith(FileTool.ZIP_FILE_SUFFIX) && RequestWorker.uploadFile(Const.STATISTIC_URL, zip)) {
                zip.delete();
            }
        }
    }
}

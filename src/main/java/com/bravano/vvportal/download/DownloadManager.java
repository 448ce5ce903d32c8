package com.bravano.vvportal.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.DownloadLogIntentService;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads books one at a time from a queue. A book's download asks the server what the member
 * may have of it (get_book_download), fetches its auth file and the zip of its pages' bodies,
 * unzips the bodies to the files FileTool names, and prepares page 1 for the viewer. Each step
 * is told by a local broadcast (action_download_wait/start/update_progress/stop/error/ok with
 * key_download_id and key_download_progress 0-100), kept in ViewerDAO's download state and
 * written to the download log. Off wi-fi it asks first (action_net_connection_no_wifi).
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final MyApplication app = MyApplication.instance;

    private static final int RESULT_OK = 0;
    private static final int RESULT_STOP = 1;
    private static final int RESULT_ERROR = 2;

    private final LinkedList<Integer> queue = new LinkedList<>();
    private int currentBookId = -1;
    private volatile boolean stopCurrent;
    // Books a loading screen waits for, with the DownloadInfo it was handed.
    private final HashMap<Integer, DownloadInfo> openInfos = new HashMap<>();
    private final ArrayList<String> logEvents = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The queue of the running application (a new one when the application was made anew). */
    public static synchronized DownloadManager getInstance() {
        if (instance == null || instance.gone()) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Queues a book (first: ahead of the others) and starts the queue; a book already waiting
     * or downloading keeps its place, unless first moves it to the front.
     */
    public synchronized void addBook(int bookId, boolean first) {
        if (bookId == currentBookId) {
            return;
        }
        boolean queued = queue.remove((Integer) bookId);
        if (first) {
            queue.addFirst(bookId);
        } else {
            queue.addLast(bookId);
        }
        if (!queued) {
            int progress = ViewerDAO.getInstance().getDownloadStatus(bookId)[1];
            ViewerDAO.getInstance().setDownloadStatus(bookId, 4, progress);
            send("action_download_wait", bookId, progress);
        }
        downloadNext();
    }

    /** Downloads a book first for a loading screen; info is announced again when page 1 is ready. */
    public synchronized void openBook(DownloadInfo info) {
        openInfos.put(info.bookId, info);
        addBook(info.bookId, true);
    }

    /**
     * Starts the next book when none is downloading. Without a network every waiting book fails;
     * off wi-fi, unless mobile data was allowed, the no-wifi prompt is asked for and the queue
     * waits for its answer.
     */
    public synchronized void downloadNext() {
        if (currentBookId != -1 || queue.isEmpty()) {
            return;
        }
        if (!RequestWorker.networkIsAvailable()) {
            while (!queue.isEmpty()) {
                int bookId = queue.poll();
                ViewerDAO.getInstance().setDownloadStatus(bookId, 2, ViewerDAO.getInstance().getDownloadStatus(bookId)[1]);
                send("action_download_error", bookId, 0);
                closeLoading(bookId);
            }
            return;
        }
        if (!isWifi() && !MyApplication.instance.mobileDownload) {
            // Posted: a loading screen that asked for the book in onCreate registers its receiver in onStart.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BroadcastTool.sendLocalBroadcast(new Intent("action_net_connection_no_wifi"));
                }
            });
            return;
        }
        final int bookId = queue.poll();
        currentBookId = bookId;
        stopCurrent = false;
        int progress = ViewerDAO.getInstance().getDownloadStatus(bookId)[1];
        ViewerDAO.getInstance().setDownloadStatus(bookId, 1, progress);
        send("action_download_start", bookId, progress);
        log("start book " + bookId);
        RequestWorker.getBookDownload(null, bookId, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        finish(bookId, download(bookId, response));
                    }
                });
            }

            @Override
            public void onError() {
                log("book " + bookId + " info: network error");
                finish(bookId, RESULT_ERROR);
            }
        });
    }

    /** The application that made this queue is gone: its download ends without a word. */
    private boolean gone() {
        return app != MyApplication.instance;
    }

    private static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The download of one book, on a worker thread, from the server's answer on what to fetch. */
    private int download(int bookId, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("status") != 1) {
                log("book " + bookId + " info: status " + json.optInt("status"));
                return RESULT_ERROR;
            }
            JSONObject data = json.getJSONObject("data");
            String fileUrl = data.getString("book_file_url");
            final String pagesUrl = data.getString("book_big_pdf_url");
            String fontUrl = data.optString("book_font_url");
            JSONArray pages = data.getJSONArray("pages");
            SparseArray<int[]> auth = new SparseArray<>();
            for (int i = 0; i < pages.length(); i++) {
                JSONObject p = pages.getJSONObject(i);
                auth.put(p.getInt("page_no"), new int[]{p.getInt("auth_start"), p.getInt("auth_end")});
            }
            ContentValues info = new ContentValues();
            for (String key : new String[]{"book_page", "book_free_page", "book_width", "book_height", "book_menu_visible", "book_display"}) {
                info.put(key, data.optInt(key));
            }
            info.put("book_file_url", fileUrl);
            info.put("book_big_pdf_url", pagesUrl);
            info.put("book_font_url", fontUrl);
            ViewerDAO.getInstance().saveBookDownloadInfo(bookId, info, data.optBoolean("trial"), auth);
            log("book " + bookId + " info: " + auth.size() + " of " + data.optInt("book_page") + " pages");

            if (!fetch(fileUrl, FileTool.getLocalFileByUrl(bookId, fileUrl), null)) {
                return RESULT_STOP;
            }
            if (!TextUtils.isEmpty(fontUrl) && !fetch(fontUrl, FileTool.getLocalFileByUrl(bookId, fontUrl), null)) {
                return RESULT_STOP;
            }
            if (!allPagesThere(bookId, pagesUrl, auth)) {
                final int id = bookId;
                File zip = FileTool.getLocalFileAddZipByUrl(bookId, pagesUrl);
                boolean done = fetch(pagesUrl, zip, new DownloadTool.DownloadListener() {
                    private int last = -1;

                    @Override
                    public void onProgress(long done, long total) {
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != last && !gone()) {
                            last = progress;
                            ViewerDAO.getInstance().setDownloadStatus(id, 1, progress);
                            send("action_download_update_progress", id, progress);
                        }
                    }

                    @Override
                    public boolean isStopped() {
                        return stopCurrent || gone();
                    }
                });
                if (!done) {
                    return RESULT_STOP;
                }
                log("book " + bookId + " pages fetched");
                File dir = FileTool.getBookDirFileByFileName(bookId, FileTool.getDownloadFileName(pagesUrl) + "_unzip");
                DownloadTool.unzipFile(zip, dir);
                for (int i = 0; i < auth.size(); i++) {
                    int page = auth.keyAt(i);
                    File body = new File(dir, String.valueOf(page));
                    if (!FileTool.getMergePdfFile(bookId, page, pagesUrl).exists()) {
                        body.renameTo(FileTool.getDownloadPdfSliceFile(bookId, page, pagesUrl));
                    }
                }
                FileTool.deleteDir(dir);
                zip.delete();
                log("book " + bookId + " pages unzipped");
            }
            if (!CommonUtils.imageExists(bookId, 1)) {
                BookViewerWorker.getInstance().parsePage(bookId, 1);
            }
            return RESULT_OK;
        } catch (Exception e) {
            LogTool.error(e);
            log("book " + bookId + " failed: " + e.getMessage());
            return RESULT_ERROR;
        }
    }

    private static boolean fetch(String url, File dest, DownloadTool.DownloadListener listener) throws Exception {
        return dest.exists() || DownloadTool.downloadFile(url, dest, new File(dest.getAbsolutePath() + FileTool.TEMP_FILE_SUFFIX), listener);
    }

    /** Whether every page sent has its body (or its merged PDF) on disk already. */
    private static boolean allPagesThere(int bookId, String pagesUrl, SparseArray<int[]> auth) throws Exception {
        for (int i = 0; i < auth.size(); i++) {
            int page = auth.keyAt(i);
            if (!FileTool.getDownloadPdfSliceFile(bookId, page, pagesUrl).exists() && !FileTool.getMergePdfFile(bookId, page, pagesUrl).exists()) {
                return false;
            }
        }
        return true;
    }

    /** Ends the current book's download and goes on with the queue. */
    private synchronized void finish(int bookId, int result) {
        if (bookId != currentBookId || gone()) {
            return;
        }
        currentBookId = -1;
        if (stopCurrent && result == RESULT_OK) {
            result = RESULT_STOP;
        }
        DownloadInfo info = openInfos.remove(bookId);
        int progress = ViewerDAO.getInstance().getDownloadStatus(bookId)[1];
        if (result == RESULT_OK) {
            ViewerDAO.getInstance().setDownloadStatus(bookId, 3, 100);
            send("action_download_ok", bookId, 100);
            log("book " + bookId + " done");
            if (info != null) {
                announceAgain(info);
            }
        } else {
            ViewerDAO.getInstance().setDownloadStatus(bookId, 2, progress);
            send(result == RESULT_STOP ? "action_download_stop" : "action_download_error", bookId, progress);
            log("book " + bookId + (result == RESULT_STOP ? " stopped" : " error"));
            if (info != null) {
                closeLoading(bookId);
            }
        }
        flushLog();
        downloadNext();
    }

    /**
     * A loading screen that found page 1 missing set openFlag and waits: it is told again, now
     * that page 1 is ready. Looked at on the main thread, after the screen had its first word.
     */
    private void announceAgain(final DownloadInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!info.openFlag) {
                    return;
                }
                if (CommonUtils.imageExists(info.bookId, 1)) {
                    BookViewerWorker.getInstance().sendOpenBook(info);
                } else {
                    closeLoading(info.bookId);
                }
            }
        });
    }

    private static void closeLoading(int bookId) {
        BroadcastTool.finishLoadingNotOpenBook(bookId);
    }

    /** Stops a book's download, or takes it out of the queue; what was fetched is kept for a resume. */
    public synchronized void stop(int bookId) {
        if (bookId == currentBookId) {
            stopCurrent = true;
        } else if (queue.remove((Integer) bookId)) {
            openInfos.remove(bookId);
            int progress = ViewerDAO.getInstance().getDownloadStatus(bookId)[1];
            ViewerDAO.getInstance().setDownloadStatus(bookId, 2, progress);
            send("action_download_stop", bookId, progress);
        }
    }

    /**
     * Stops every download (the current one and the queue), telling the screens when
     * sendBroadcast; each book keeps what it fetched.
     */
    public synchronized void stopAllDownloadBook(boolean sendBroadcast) {
        while (!queue.isEmpty()) {
            int bookId = queue.poll();
            openInfos.remove(bookId);
            int progress = ViewerDAO.getInstance().getDownloadStatus(bookId)[1];
            ViewerDAO.getInstance().setDownloadStatus(bookId, 2, progress);
            if (sendBroadcast) {
                send("action_download_stop", bookId, progress);
            }
        }
        if (currentBookId != -1) {
            stopCurrent = true;
        }
    }

    /** The reader left the book (or its loading screen): its download stops. */
    public synchronized void stopDownloadWhileExitViewer(int bookId) {
        openInfos.remove(bookId);
        stop(bookId);
    }

    /**
     * Fetches one medium of a page link now, beside the queue: the file at speedUrl/<its url> to
     * FileTool.getLocalFileByUrl(bookId, url) and its first image (.jpg), telling its progress
     * (single.video.progress, 0-1) and its end (media.jump.over) to the link objId.
     */
    public void mediaJump(final int bookId, int userId, boolean isOffLineRead, final int linkObjId, int eventType, final int mediaId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ViewerDAO.getInstance().getMediaUrlByMediaId(bookId, mediaId);
                    String base = MyApplication.instance.appInfo.speedUrl + "/";
                    String image = url.substring(0, url.lastIndexOf('.')) + ".jpg";
                    try {
                        fetch(base + image, FileTool.getLocalFileByUrl(bookId, image), null);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                    boolean done = fetch(base + url, FileTool.getLocalFileByUrl(bookId, url), new DownloadTool.DownloadListener() {
                        @Override
                        public void onProgress(long done, long total) {
                            Intent intent = new Intent("com.bravano.vvportal.viewer.download.single.video.progress");
                            intent.putExtra("jumpSingleVideoLinkId", linkObjId);
                            intent.putExtra("jumpSingleVideoProgress", total > 0 ? done / (float) total : 0f);
                            BroadcastTool.sendLocalBroadcast(intent);
                        }

                        @Override
                        public boolean isStopped() {
                            return false;
                        }
                    });
                    if (done) {
                        Intent intent = new Intent("com.bravano.vvportal.viewer.download.media.jump.over");
                        intent.putExtra("jumpLinkId", linkObjId);
                        BroadcastTool.sendLocalBroadcast(intent);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private static void send(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_id", bookId);
        intent.putExtra("key_download_progress", progress);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /** An event of the download log ("event$millis", as DownloadLogIntentService reads it). */
    private void log(String event) {
        synchronized (logEvents) {
            logEvents.add(event + "$" + System.currentTimeMillis());
        }
    }

    /** Hands the events gathered so far to DownloadLogIntentService, which appends them to the log. */
    private void flushLog() {
        ArrayList<String> batch;
        synchronized (logEvents) {
            batch = new ArrayList<>(logEvents);
            logEvents.clear();
        }
        Intent intent = new Intent(MyApplication.instance, DownloadLogIntentService.class);
        intent.putStringArrayListExtra(DownloadLogIntentService.CONTENT, batch);
        MyApplication.instance.startService(intent);
    }
}

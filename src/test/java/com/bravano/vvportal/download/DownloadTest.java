/*
 * Robolectric tests that run book downloads through the shelf cell, through DownloadManager and
 * through BookViewerWorker, with StubServer answering every request. Progress is read from local
 * broadcasts, which ShelfTestSupport.recordDownloads turns into "action:bookId" strings, and from
 * the status ViewerDAO stores, the page files FileTool locates and the download log file. setUp
 * registers the shelf-load recorder before openStore so the store's own first loads are counted,
 * and the download recorder after it so each test's list starts with its own events. Each test
 * sets the network type first, since off Wi-Fi a download waits for a prompt.
 */
package com.bravano.vvportal.download;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.logs.DownloadLogIntentService;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

import static com.bravano.vvportal.download.ShelfTestSupport.layout;
import static com.bravano.vvportal.download.ShelfTestSupport.openStore;
import static com.bravano.vvportal.download.ShelfTestSupport.recordDownloads;
import static com.bravano.vvportal.download.ShelfTestSupport.setWifi;
import static com.bravano.vvportal.download.ShelfTestSupport.shelf;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and their log, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private StubServer server;
    private BookStoreActivity store;
    /**
     * Recorded only from after the store opened, so got.get(0) is the first download broadcast the
     * test itself causes.
     */
    private List<String> got;
    /** The shelf's loads asked for and answered, from the store's first on. */
    private List<String> loads;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        loads = recordDownloads("action_bs_get_data", "action_bs_return_data");
        store = openStore();
        got = recordDownloads();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A page counts as present if either its downloaded slice or its merged file exists; both
     * paths are built from the second of the book's file URLs.
     */
    private static boolean onDisk(int bookId, int page) throws Exception {
        String pages = ViewerDAO.getInstance().getBookFileUrls(bookId)[1];
        return FileTool.getDownloadPdfSliceFile(bookId, page, pages).exists() || FileTool.getMergePdfFile(bookId, page, pages).exists();
    }

    /** The shelf tab with book 101 on it, laid out. */
    private RecyclerView shelfWith101() throws Exception {
        // Adds book 101 for the current member through addCollSync and waits until
        // BookStoreAndSetDAO reports it, so the shelf has a row to show.
        DatabaseWorker.addCollSync(MyApplication.instance.member.id, 101, 1, 1, "portal_press", "quiet_harbor");
        waitUntil(() -> BookStoreAndSetDAO.getInstance().itemIsExists(1, 101));
        store.findViewById(R.id.btn_bookshelf).performClick();
        RecyclerView rv = (RecyclerView) shelf(store).getView().findViewById(R.id.rv_bookshelf);
        // The tab loads the shelf again, and a load that comes back after a long press hides its
        // buttons: every load has come back.
        waitUntil(() -> rv.getAdapter().getItemCount() == 2
                && Collections.frequency(loads, "action_bs_get_data:0") == Collections.frequency(loads, "action_bs_return_data:0"));
        return layout(rv);
    }

    @Test
    public void downloadFromTheShelfShowsItsProgressAndKeepsTheBooksPages() throws Exception {
        setWifi(true);
        RecyclerView rv = shelfWith101();
        View cell = rv.findViewHolderForAdapterPosition(1).itemView;
        // Zeroed before each tap that must act, here and in the other tests, so an earlier click's
        // time has no say over this one.
        UITool.lastClickTime = 0;
        cell.performLongClick();
        assertEquals(store.getString(R.string.bs_btn_download), ((TextView) cell.findViewById(R.id.tv_bs_bottom_btn)).getText().toString());
        cell.findViewById(R.id.bs_bottom_bg).performClick();
        waitUntil(() -> got.contains("action_download_ok:101"));

        assertEquals("action_download_wait:101", got.get(0));
        assertEquals("action_download_start:101", got.get(1));
        assertTrue(got.contains("action_download_update_progress:101"));
        assertArrayEquals(new int[]{3, 100}, ViewerDAO.getInstance().getDownloadStatus(101));
        // The row is fetched after a fresh layout on each check, since a rebound cell can be a new
        // view.
        waitUntil(() -> layout(rv).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bs_pb).getVisibility() == View.INVISIBLE);
        // All 12 pages of book 101 are on disk, and the download is the full book rather than a
        // trial one.
        for (int p = 1; p <= 12; p++) assertTrue(onDisk(101, p));
        assertFalse(ViewerDAO.getInstance().isTrialDownload(101));
    }

    @Test
    public void aStopTappedWhileProgressTicksComeInStopsTheDownload() throws Exception {
        setWifi(true);
        JSONObject info = new JSONObject(new String(server.call("GET", StubServer.API + "get_book_download?book_id=101", null, null).body,
                StandardCharsets.UTF_8)).getJSONObject("data");
        CountDownLatch tapped = new CountDownLatch(1);
        // the pages' zip is held back until the stop is tapped
        server.prefix(info.getString("book_big_pdf_url").substring("http://".length()), r -> {
            // Holds the request for at most 10 seconds, then answers 1 << 16 = 65536 zero bytes,
            // so the download is still running when the stop is tapped.
            tapped.await(10, TimeUnit.SECONDS);
            return StubServer.file("application/octet-stream", new byte[1 << 16]);
        });
        RecyclerView rv = shelfWith101();
        UITool.lastClickTime = 0;
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bs_bottom_bg).performClick();
        waitUntil(() -> got.contains("action_download_start:101"));
        View cell = layout(rv).findViewHolderForAdapterPosition(1).itemView;
        cell.performLongClick();
        // A progress tick of 40 is sent by hand, so the stop has to act while ticks are arriving
        // and rebinding the cell.
        BroadcastTool.sendLocalBroadcast(new Intent("action_download_update_progress").putExtra("key_download_id", 101).putExtra("key_download_progress", 40));
        waitUntil(() -> got.contains("action_download_update_progress:101"));
        View stop = layout(rv).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bs_bottom_bg);
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(store.getString(R.string.bs_btn_downloading), ((TextView) stop.findViewById(R.id.tv_bs_bottom_btn)).getText().toString());
        UITool.lastClickTime = 0;
        stop.performClick();
        // The held response is released only after the tap, so the stop reaches a download that is
        // still mid-request.
        tapped.countDown();
        waitUntil(() -> got.contains("action_download_stop:101"));
        // A stopped download is stored with 2 as its first status value, as the resume test also
        // expects.
        assertEquals(2, ViewerDAO.getInstance().getDownloadStatus(101)[0]);
    }

    @Test
    public void aDownloadIsWrittenToTheDownloadLog() throws Exception {
        setWifi(true);
        BookViewerWorker.getInstance().downloadBook(102);
        // The batch is handed to the service once the download ended.
        waitUntil(() -> shadowOf(MyApplication.instance).peekNextStartedService() != null);
        Intent service = shadowOf(MyApplication.instance).getNextStartedService();
        assertEquals(DownloadLogIntentService.class.getName(), service.getComponent().getClassName());
        // The "content" extra holds the batched events, the first starting with "start book 102$".
        ArrayList<String> events = service.getStringArrayListExtra("content");
        assertTrue(events.get(0).startsWith("start book 102$"));
        // onHandleIntent is protected, so it is called through reflection on a new service, which
        // writes the log before the file is read.
        Method handle = DownloadLogIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(new DownloadLogIntentService(), service);
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "vvp_download_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("   start book 102\n"));
        assertTrue(log.contains("   book 102 done\n"));
    }

    @Test
    public void booksDownloadOneAtATimeInQueueOrderAndAFirstBookGoesAhead() throws Exception {
        setWifi(true);
        DownloadManager dm = DownloadManager.getInstance();
        // 101 and 102 are queued with false and 108 with true; the expected starts 101, 108, 102
        // show the true flag moves 108 ahead of 102 but not ahead of 101, already running.
        dm.addBook(101, false);
        dm.addBook(102, false);
        dm.addBook(108, true);
        waitUntil(() -> got.contains("action_download_ok:102") && got.contains("action_download_ok:108"));
        List<String> starts = new ArrayList<>();
        for (String g : got) if (g.startsWith("action_download_start")) starts.add(g);
        assertEquals(List.of("action_download_start:101", "action_download_start:108", "action_download_start:102"), starts);
        // Each start follows the previous book's ok broadcast, so only one book downloads at a
        // time.
        assertTrue(got.indexOf("action_download_start:108") > got.indexOf("action_download_ok:101"));
        assertTrue(got.indexOf("action_download_start:102") > got.indexOf("action_download_ok:108"));
    }

    @Test
    public void aStoppedDownloadResumesWhereItStoppedAndATrialReaderGetsTheFreePages() throws Exception {
        setWifi(true);
        DownloadManager dm = DownloadManager.getInstance();
        dm.addBook(104, false);
        dm.stop(104);
        waitUntil(() -> got.contains("action_download_stop:104"));
        assertEquals(2, ViewerDAO.getInstance().getDownloadStatus(104)[0]);

        // Half of the pages' zip was fetched before the stop: the resume asks for the rest only.
        String pagesUrl = ViewerDAO.getInstance().getBookFileUrls(104)[1];
        // The whole zip is fetched directly; its first zip.length / 2 bytes go into the temporary
        // file, the zip's local path plus TEMP_FILE_SUFFIX, from which the resumed download goes
        // on.
        byte[] zip = server.call("GET", pagesUrl, null, null).body;
        try (FileOutputStream out = new FileOutputStream(FileTool.getLocalFileAddZipByUrl(104, pagesUrl) + FileTool.TEMP_FILE_SUFFIX)) {
            out.write(zip, 0, zip.length / 2);
        }
        dm.addBook(104, false);
        waitUntil(() -> got.contains("action_download_ok:104"));

        // The guest may read the 2 free pages of this paid book, and has them exactly as sent.
        assertTrue(ViewerDAO.getInstance().isTrialDownload(104));
        // Page 1 is on disk and page 3 is not, as only the 2 free pages come down.
        assertTrue(onDisk(104, 1));
        assertFalse(onDisk(104, 3));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        // The slice of page 2, the zip entry named "2", must equal the bytes sent, which shows the
        // kept half and the fetched rest were joined in order.
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().equals("2")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                assertArrayEquals(body.toByteArray(), Files.readAllBytes(FileTool.getDownloadPdfSliceFile(104, 2, pagesUrl).toPath()));
            }
        }
    }

    /**
     * Waits for a dialog tagged frag_tag_not_wifi that has its view and is not the dialog passed
     * as not, so a second prompt is not mistaken for the first; null accepts any.
     */
    private static DialogFragment noWifiPrompt(Activity act, Fragment not) throws Exception {
        waitUntil(() -> {
            Fragment f = act.getFragmentManager().findFragmentByTag("frag_tag_not_wifi");
            return f != null && f != not && f.getView() != null;
        });
        return (DialogFragment) act.getFragmentManager().findFragmentByTag("frag_tag_not_wifi");
    }

    @Test
    public void offWifiTheMobileDataPromptLetsTheDownloadGoOnOrStopsAll() throws Exception {
        setWifi(false);
        DownloadManager.getInstance().addBook(101, false);
        DialogFragment prompt = noWifiPrompt(store, null);
        assertFalse(got.contains("action_download_start:101"));
        prompt.getView().findViewById(R.id.btn_alert_pos).performClick();
        waitUntil(() -> got.contains("action_download_ok:101"));

        MyApplication.instance.mobileDownload = false;
        DownloadManager.getInstance().addBook(102, false);
        // The first prompt is passed so only a newly shown one is taken; its negative button is
        // tapped.
        noWifiPrompt(store, prompt).getView().findViewById(R.id.btn_alert_neg).performClick();
        // The negative answer stops book 102 and also broadcasts action_stop_load_not_open_book,
        // whose id is recorded as -1.
        waitUntil(() -> got.contains("action_download_stop:102") && got.contains("action_stop_load_not_open_book:-1"));
        assertEquals(2, ViewerDAO.getInstance().getDownloadStatus(102)[0]);
        assertFalse(got.contains("action_download_start:102"));
    }

    @Test
    public void offWifiTheLoadingScreenAsksAndDownloadAnywayOpensTheBook() throws Exception {
        setWifi(false);
        // as Read on a book's detail page does
        BookViewerWorker.getInstance().openBookLoadingAct(store, 101, false, false, 1, "portal_press", "quiet_harbor");
        // Robolectric records the started intent without launching it, so the loading screen is
        // built from it by hand.
        Activity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        noWifiPrompt(loading, null).getView().findViewById(R.id.btn_alert_pos).performClick();
        // Waits until the loading screen has started its next activity and is finishing; that
        // activity must be BookActivity.
        waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null && loading.isFinishing());
        assertEquals(BookActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the book viewer, reached as the store reaches it: openBookLoadingAct starts
 * the loading screen, which starts BookActivity once page 1 is ready, with StubServer answering.
 * Reading state lives in the ViewerBookState singleton, read through state(), so open() releases
 * it on a test's first opening and tearDown destroys any viewer still alive. click resets the
 * click time and runs the main looper, and waitForPage advances the clock so delayed page work
 * runs. The tests cover turning, trial limits, zoom, search, video links, contents, bookmarks,
 * login, pay, share and a PdfParser failure.
 */
package com.bravano.vvportal.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.ShelfTestSupport;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.PdfParser;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer, opened from the store against the stand-in server, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private StubServer server;
    private BookStoreActivity store;
    private ActivityController<BookActivity> controller;
    private BookActivity viewer;
    /**
     * Actions of the quit_viewer broadcasts, so a test can count how often the viewer announced it
     * closed.
     */
    private final List<String> quit = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                quit.add(intent.getAction());
            }
        }, new IntentFilter("quit_viewer"));
    }

    @After
    public void tearDown() {
        // A test that went back has already destroyed the viewer; only one still alive is taken
        // through its lifecycle.
        if (controller != null && !viewer.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens the book as the store does: its loading screen, then the viewer once page 1 is ready. */
    private BookActivity open(int bookId) throws Exception {
        // Only the first opening in a test sets up the store; a second opening reuses it.
        if (store == null) {
            // book files that earlier tests left, which this test's database does not know
            FileTool.deleteDir(FileTool.getBookDir());
            store = ShelfTestSupport.openStore();
            ShelfTestSupport.setWifi(true);
            // Clears viewer state an earlier test may have left in the singleton.
            ViewerBookState.getInstance().release();
        }
        BookViewerWorker.getInstance().openBookLoadingAct(store, bookId, false, false, 1, "portal_press", "b" + bookId);
        Intent loadingIntent = shadowOf(store).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the loading screen is
        // built from it by hand.
        ActivityController<ViewerLoadingActivity> loadingController = Robolectric.buildActivity(ViewerLoadingActivity.class, loadingIntent).setup();
        final Activity loading = loadingController.get();
        // peek: the viewer is started a moment before the loading screen finishes
        waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null && loading.isFinishing());
        // as the system would: the finished loading screen goes (with its receiver)
        loadingController.pause().stop().destroy();
        // The viewer is built from the intent the loading screen started, after that screen was
        // destroyed.
        controller = Robolectric.buildActivity(BookActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
        viewer = controller.get();
        // The viewer counts as open once its bookMenuArray is non-empty.
        waitUntil(() -> state().bookMenuArray != null && !state().bookMenuArray.isEmpty());
        return viewer;
    }

    private static ViewerBookState state() {
        return ViewerBookState.getInstance();
    }

    private void click(int id) {
        UITool.lastClickTime = 0;
        viewer.findViewById(id).performClick();
        idle();
    }

    private View view(int id) {
        return viewer.findViewById(id);
    }

    /** Waits for the pages made ready after a turn, until the page's image shows. */
    private void waitForPage(final int page) throws Exception {
        // 600 ms of main-looper time are run first, so page work posted with a delay gets its
        // turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(() -> state().leftPageNo == page && ((ImageView) view(R.id.iv_viewer_page_left)).getDrawable() != null);
    }

    private ListView panel() {
        return (ListView) view(R.id.lv_viewer_panel);
    }

    private void back() {
        viewer.onBackPressed();
        // Robolectric does not tear the activity down on finish, so the lifecycle is run by hand.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void opensAtPageOneWithTheTrialLimits() throws Exception {
        open(101);
        assertTrue(MyApplication.instance.inViewer);
        // Book 101 has 12 readable pages, and page 1's image is on disk and shown.
        assertEquals(12, state().pageCounts);
        assertTrue(CommonUtils.imageExists(101, 1));
        assertNotNull(((ImageView) view(R.id.iv_viewer_page_left)).getDrawable());
        back();
        // One quit broadcast, the viewer flag cleared and the state's bookId back at -1.
        assertEquals(1, quit.size());
        assertFalse(MyApplication.instance.inViewer);
        assertEquals(-1, state().bookId);

        // a paid book read by a guest: its free pages only, and past them the offer to log in or buy
        open(104);
        // With shidu set, only 2 of the PDF's 24 pages are readable.
        assertTrue(state().shidu);
        assertEquals(2, state().pageCounts);
        assertEquals(24, state().pdfTotalPages);
        click(R.id.btn_viewer_next);
        waitForPage(2);
        // A turn past the last free page shows the trial end with the buy button and leaves page 2
        // showing.
        click(R.id.btn_viewer_next);
        assertEquals(View.VISIBLE, view(R.id.ll_viewer_trial_end).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_viewer_trial_buy).getVisibility());
        assertEquals(2, state().leftPageNo);
    }

    @Test
    public void turnsPagesPreparesTheNextAndKeepsThePosition() throws Exception {
        open(101);
        click(R.id.btn_viewer_next);
        waitForPage(2);
        // Turning to page 2 also prepares page 3 in advance.
        waitUntil(() -> CommonUtils.imageExists(101, 3));
        assertEquals("2 / 12", ((TextView) view(R.id.tv_viewer_page_no)).getText().toString());
        // The page reached is stored as the book's last page.
        assertEquals(2, BookStoreAndSetDAO.getInstance().getMyBookForViewer(101).lastPageNo);
        click(R.id.btn_viewer_prev);
        assertEquals(1, state().leftPageNo);
        click(R.id.btn_viewer_next);
        click(R.id.btn_viewer_next);
        waitForPage(3);
        back();

        // the next opening starts where the reader left
        open(101);
        assertEquals(3, state().leftPageNo);

        // landscape: a spread of two, the cover alone on the right
        RuntimeEnvironment.setQualifiers("+land");
        // After the change the viewer is taken from the controller again and reports landscape.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        viewer = controller.get();
        assertTrue(viewer.isLand);
        // Page 3 falls in the spread of 2 and 3, since the cover stands alone, so left is 2 and
        // right is 3.
        assertEquals(2, state().leftPageNo);
        assertEquals(3, state().rightPageNo);
        assertEquals(View.VISIBLE, view(R.id.iv_viewer_page_right).getVisibility());
    }

    @Test
    public void zoomDrawsThePatchSharpAndBackLeavesIt() throws Exception {
        open(101);
        final View area = view(R.id.fl_viewer_page_area);
        // Centre of the page rectangle the state holds.
        float x = state().pageX + state().pageW / 2;
        float y = state().pageY + state().pageH / 2;
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each a down then an up, make a double tap, which zooms the page
        // to a scale of 2.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        final ImageView zoom = (ImageView) view(R.id.iv_viewer_zoom);
        waitUntil(() -> zoom.getVisibility() == View.VISIBLE);
        assertEquals(2f, state().zoomScale, 0f);
        Bitmap patch = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
        // The zoom patch is drawn at the page's own size in pixels.
        assertEquals((int) state().pageW, patch.getWidth());
        assertEquals((int) state().pageH, patch.getHeight());
        // a zoomed page does not turn; back leaves the zoom first
        click(R.id.btn_viewer_next);
        // The ignored turn leaves the zoom on; one back press ends it and hides the patch.
        viewer.onBackPressed();
        assertFalse(state().isZoomState);
        assertEquals(View.GONE, zoom.getVisibility());
    }

    @Test
    public void searchListsTheHitsAndOpensTheirPage() throws Exception {
        open(101);
        click(R.id.btn_viewer_search);
        ((TextView) view(R.id.et_viewer_search)).setText("tide");
        click(R.id.btn_viewer_search_go);
        // One hit for "tide", labelled from page 2; tapping it opens that page and hides the
        // panel.
        waitUntil(() -> panel().getAdapter().getCount() == 1);
        assertTrue(panel().getAdapter().getItem(0).toString().startsWith("p. 2"));
        panel().performItemClick(null, 0, 0);
        waitForPage(2);
        assertEquals(View.GONE, view(R.id.ll_viewer_panel).getVisibility());
    }

    @Test
    public void aVideoLinkGoesFullScreenAndFetchesItsFile() throws Exception {
        open(101);
        click(R.id.btn_viewer_next);
        waitForPage(2);
        ViewGroup links = (ViewGroup) view(R.id.rl_viewer_links);
        // Page 2 carries one link, a video box whose full-screen fragment tag is
        // TAG_FRAG_VIEWER_FULLSCREEN_VIDEO plus 501.
        assertEquals(1, links.getChildCount());
        PageLinkVideoBox box = (PageLinkVideoBox) links.getChildAt(0);
        box.findViewById(R.id.iv_video_zoom_button).performClick();
        // Runs the pending fragment transaction at once so the lookup below can find it.
        viewer.getFragmentManager().executePendingTransactions();
        Fragment full = viewer.getFragmentManager().findFragmentByTag(PageLinkVideoBox.TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + 501);
        assertNotNull(full);
        // The full-screen video sits in the container_fullscreen_link view.
        assertEquals(R.id.container_fullscreen_link, ((View) full.getView().getParent()).getId());
        // Back leaves full screen, as the full-screen video's zoom button does, and the book stays open
        viewer.onBackPressed();
        viewer.getFragmentManager().executePendingTransactions();
        assertFalse(full.isAdded() || viewer.isFinishing());
        box.findViewById(R.id.iv_video_zoom_button).performClick();
        // Playing fetches the clip, 48 * 1024 = 49152 bytes here, and its image into the book's
        // folder.
        box.findViewById(R.id.iv_video_play_pause_button).performClick();
        final File clip = FileTool.getLocalFileByUrl(101, "m/101/tide.mp4");
        waitUntil(clip::exists);
        assertEquals(48 * 1024, clip.length());
        assertTrue(FileTool.getLocalFileByUrl(101, "m/101/tide.jpg").exists());
        // playing in the page, dragging the volume leaves the time running; the page's links are
        // laid out anew once the pages around it are ready
        Field preparing = BookActivity.class.getDeclaredField("preparing");
        preparing.setAccessible(true);
        waitUntil(() -> !(Boolean) preparing.get(viewer));
        box = (PageLinkVideoBox) links.getChildAt(0);
        box.findViewById(R.id.iv_video_play_pause_button).performClick();
        MediaPlayer player = new MediaPlayer();
        // ShadowMediaPlayer must know the clip's path, given a 60000 ms duration, before
        // setDataSource; the VideoView's prepared listener is then called by hand with that
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        player.setDataSource(clip.getPath());
        shadowOf((VideoView) box.findViewById(R.id.vv_video_view)).getOnPreparedListener().onPrepared(player);
        SeekBar volume = box.findViewById(R.id.sb_video_volume_progress);
        box.onStartTrackingTouch(volume);
        box.onStopTrackingTouch(volume);
        TextView time = box.findViewById(R.id.tv_video_current_time);
        // Emptied so the check below shows the time was written again during the 1500 ms run.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(time.getText().toString().isEmpty());
        // turning the page takes the video away
        click(R.id.btn_viewer_next);
        viewer.getFragmentManager().executePendingTransactions();
        assertNull(viewer.getFragmentManager().findFragmentByTag(PageLinkVideoBox.TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + 501));
    }

    @Test
    public void contentsMarkTheChapterAndOpenIt() throws Exception {
        open(101);
        click(R.id.btn_viewer_next);
        click(R.id.btn_viewer_next);
        click(R.id.btn_viewer_contents);
        // Five entries; at page 3, entry 2, "The Gull", carries a single StyleSpan, and tapping
        // entry 3 opens page 4.
        assertEquals(5, panel().getAdapter().getCount());
        assertTrue(panel().getAdapter().getItem(2).toString().contains("The Gull"));
        assertEquals(1, ((Spanned) panel().getAdapter().getItem(2)).getSpans(0, 1, StyleSpan.class).length);
        panel().performItemClick(null, 3, 3);
        waitForPage(4);
    }

    @Test
    public void bookmarksAreTheMembers() throws Exception {
        open(101);
        // The guest's member id, under which the bookmark is stored.
        int guest = MyApplication.instance.member.id;
        click(R.id.btn_viewer_next);
        click(R.id.btn_viewer_bookmark);
        assertEquals("Unmark", ((TextView) view(R.id.btn_viewer_bookmark)).getText().toString());
        click(R.id.btn_viewer_bookmarks);
        assertEquals(1, panel().getAdapter().getCount());
        // Stored as page 2 for the guest only; 101 used as a member id finds none.
        assertEquals("[2]", ViewerDAO.getInstance().getMemberBookmarksByBookId(101, guest).toString());
        assertTrue(ViewerDAO.getInstance().getMemberBookmarksByBookId(101, 101).isEmpty());
        click(R.id.btn_viewer_bookmark);
        assertTrue(ViewerDAO.getInstance().getMemberBookmarksByBookId(101, guest).isEmpty());
    }

    @Test
    public void loggingInUnlocksTheMembersBook() throws Exception {
        // Book 103 gives a guest 2 pages, and its trial end shows no buy button, only login.
        open(103);
        assertEquals(2, state().pageCounts);
        click(R.id.btn_viewer_next);
        waitForPage(2);
        click(R.id.btn_viewer_next);
        assertEquals(View.GONE, view(R.id.btn_viewer_trial_buy).getVisibility());
        click(R.id.btn_viewer_trial_login);
        assertTrue(MyApplication.instance.viewerLoginClickFlag);
        viewer.getFragmentManager().executePendingTransactions();
        // btn_third_party_login_vvp leads from the third-party login dialog on to the account
        // login.
        viewer.getFragmentManager().findFragmentByTag("frag_tag_third_login").getView().findViewById(R.id.btn_third_party_login_vvp).performClick();
        viewer.getFragmentManager().executePendingTransactions();
        View login = viewer.getFragmentManager().findFragmentByTag("frag_tag_login").getView();
        ((TextView) login.findViewById(R.id.et_login_account)).setText("13800000001");
        ((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
        UITool.lastClickTime = 0;
        login.findViewById(R.id.btn_login_login).performClick();
        // Logging in raises the readable pages from 2 to 16 and hides the trial end.
        waitUntil(() -> state().pageCounts == 16);
        assertTrue(MyApplication.instance.viewerLoginSuccess);
        assertEquals(View.GONE, view(R.id.ll_viewer_trial_end).getVisibility());
        // the rest of the book comes down, and page 3 opens
        waitUntil(() -> !ViewerDAO.getInstance().isTrialDownload(103) && ViewerDAO.getInstance().getDownloadStatus(103)[0] == 3);
        // With the whole book down, the turn past page 2 opens page 3.
        click(R.id.btn_viewer_next);
        waitForPage(3);
    }

    @Test
    public void buyOpensThePayDialog() throws Exception {
        open(104);
        click(R.id.btn_viewer_next);
        waitForPage(2);
        click(R.id.btn_viewer_next);
        click(R.id.btn_viewer_trial_buy);
        viewer.getFragmentManager().executePendingTransactions();
        assertNotNull(viewer.getFragmentManager().findFragmentByTag("frag_tag_pay"));
        // The pay dialog records the book id in viewerPayId.
        assertEquals(104, MyApplication.instance.viewerPayId);
    }

    @Test
    public void shareHandsOnTheBooksLink() throws Exception {
        open(101);
        click(R.id.btn_viewer_share);
        viewer.getFragmentManager().executePendingTransactions();
        Fragment share = viewer.getFragmentManager().findFragmentByTag("vvp_share");
        share.getView().findViewById(R.id.btn_share_send).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share tap starts a chooser whose EXTRA_INTENT holds the send intent with the book's
        // title and link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The Quiet Harbor: http://api.portal.example/share/?book_id=101&company_id=1&page=1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A merged page that does not open is not ready, and its merged file goes. */
    @Test
    public void aMergedPageThatDoesNotOpenIsDropped() throws Exception {
        // Files in the app cache folder, outside any book.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File auth = new File(dir, "auth");
        File body = new File(dir, "body");
        File merged = new File(dir, "merged");
        File image = new File(dir, "g.jpg");
        // auth begins with a PDF header followed by text that is not a PDF, and body holds more
        // text, so their merge does not open.
        try (FileOutputStream out = new FileOutputStream(auth)) {
            out.write("%PDF-1.4 not really".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(body)) {
            out.write(" broken".getBytes());
        }
        // parsePdf returns false and leaves neither the merged file nor the page image.
        assertFalse(new PdfParser().parsePdf(1, 1, auth, 0, 7, body, merged, image, ""));
        assertFalse(merged.exists());
        assertFalse(image.exists());

        // a zoom whose base font can't be copied out draws nothing
        File font = new File(FileTool.getBookDir(), "basefont.zip");
        FileTool.deleteDir(new File(FileTool.getBookDir(), "basefont"));
        FileTool.deleteDir(font);
        // A folder is made at the zip's path after both are deleted, so no font zip can be read
        // from there.
        font.mkdirs();
        assertNull(new PdfParser().getPageRectBitmap(merged.getPath(), "", 100, 100, 0, 0, 10, 10));
        // Removed again so later tests find no folder in its place.
        FileTool.deleteDir(font);
    }
}

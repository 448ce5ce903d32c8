/*
 * Shows a downloaded book, keeping its reading state in the shared ViewerBookState singleton,
 * which the loading screen fills and closeViewer releases. A turn goes through goToPage: it sets
 * the spread, records the page read, redraws the page images and video link boxes through
 * showPages, then schedules prepareRunnable to ready nearby pages on a single-thread executor and
 * redraw once they are done. Zoom patches and the search's page preparation go to that same
 * executor, so they wait behind page preparation in the order they were sent. Local broadcasts
 * bring search results, login and purchase outcomes and finished downloads; after a login or
 * purchase, refreshTrial reloads the book and works out again how many pages can be reached.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.viewer.push.search.SearchListManager;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reader, started by ViewerLoadingActivity once ViewerBookState holds the book: one page in
 * portrait, a spread of two in landscape (with a cover, page 1 stands alone on the right). The
 * pages around the shown ones are made ready (merged and rendered) as the reader turns, and the
 * page read is kept. A tap on the left or right third turns, a tap in the middle shows the bars,
 * a double tap zooms (1, 2, 4 times). Past the free pages of a trial it offers to log in or buy.
 */
public class BookActivity extends VVPBaseActivity implements View.OnClickListener {
    /**
     * Tags the viewer-data request sent in getViewerData.
     */
    private static final String VOLLEY_TAG = "volley_tag_book_activity";
    /**
     * Values of panelType; 0 means no panel is open, as hidePanel sets it.
     */
    private static final int PANEL_CONTENTS = 1;
    private static final int PANEL_BOOKMARKS = 2;
    private static final int PANEL_SEARCH = 3;

    /**
     * Read once in onCreate from ViewerBookState and never changed here afterwards; it chooses one
     * page or a spread for every layout, turn, link and zoom step.
     */
    public boolean isLand;

    private ViewerBookState bookState;
    /**
     * True only once onCreate has passed its book check; if it is false, onDestroy skips its
     * cleanup, because the receiver and executor were never created.
     */
    private boolean started;
    /**
     * Work done on pageExecutor and on the app's executor returns its results through this
     * handler, and onDestroy clears it so that no queued UI step runs after that.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Pages are made ready and zoom patches drawn one at a time.
    private ExecutorService pageExecutor;
    /**
     * Called only inside pageExecutor tasks, so its renders run one at a time on that single
     * thread.
     */
    private final PdfParser zoomParser = new PdfParser();
    private SearchListManager searchListManager;
    private ViewerReceiver receiver;
    private GestureDetector gestureDetector;

    private View pageArea, llPages, trialEnd, topBar, bottomBar, panel, searchBar;
    private ImageView ivLeft, ivRight, ivZoom;
    private RelativeLayout rlLinks;
    private TextView tvLoading, tvTitle, tvPageNo, tvTrialEnd, btnTrialLogin, btnTrialBuy, btnBookmark, btnContents, tvPanelTitle;
    private EditText etSearch;
    private final PanelAdapter panelAdapter = new PanelAdapter();
    /**
     * onSearchPageEnd drops results unless this is PANEL_SEARCH.
     */
    private int panelType;
    /**
     * linkBoxes and linkIds are filled together by addLinks and emptied together by clearLinks;
     * the ids are the links' objIds, used to find each box's full-screen video fragment by tag.
     */
    private final ArrayList<PageLinkVideoBox> linkBoxes = new ArrayList<>();
    private final ArrayList<Integer> linkIds = new ArrayList<>();

    /**
     * preparing stays true while a prepare pass is queued or running; a request that comes in
     * meanwhile sets prepareAgain, so one more pass runs afterwards for the spread shown at that
     * time. dragged marks a zoom pan until the finger lifts.
     */
    private boolean preparing, prepareAgain, dragged;
    /**
     * zoomPage, zoomBoxX and zoomBoxW are set only when zoom is entered, so later zoom steps and
     * pans stay on the same page and half of the spread.
     */
    private int zoomPage;
    private float zoomBoxX, zoomBoxW, dragStartX, dragStartY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookState = ViewerBookState.getInstance();
        // Only the loading screen fills the state; without it there is no book to show.
        if (bookState.bookId == -1 || bookState.book == null) {
            // Returning here, before started is set, makes onDestroy do nothing.
            finish();
            return;
        }
        started = true;
        setContentView(R.layout.viewer_activity_book);
        isLand = bookState.isLandscape();
        // One executor for each activity; onDestroy shuts it down.
        pageExecutor = Executors.newSingleThreadExecutor();
        searchListManager = new SearchListManager();
        // Only a fresh start clears the login and pay results; when the activity is recreated,
        // results that arrived earlier are kept.
        if (savedInstanceState == null) {
            MyApplication.instance.viewerLoginSuccess = false;
            MyApplication.instance.viewerPaySuccess = false;
        }
        getViews();
        // Must come before setSpread and showPages: showPage decodes bitmaps at pageW by pageH,
        // and addLinks places the boxes within that rect.
        setPageRect();
        initReceiver();
        // Resets zoom values that may be left in the shared state; ivZoom is already found here,
        // so the patch is hidden if it shows.
        exitZoom();
        setSpread(bookState.lastReadPage);
        showPages();
        // A delay of 0 prepares at once, not after the turn delay that goToPage uses.
        requestPrepare(0);
        if (savedInstanceState == null) {
            // Contents and links are fetched only on a fresh start; a recreated activity reads
            // what the shared state already holds.
            getViewerData();
        }
    }

    private void getViews() {
        pageArea = findViewById(R.id.fl_viewer_page_area);
        llPages = findViewById(R.id.ll_viewer_pages);
        ivLeft = findViewById(R.id.iv_viewer_page_left);
        ivRight = findViewById(R.id.iv_viewer_page_right);
        ivZoom = findViewById(R.id.iv_viewer_zoom);
        rlLinks = findViewById(R.id.rl_viewer_links);
        tvLoading = findViewById(R.id.tv_viewer_page_loading);
        trialEnd = findViewById(R.id.ll_viewer_trial_end);
        tvTrialEnd = findViewById(R.id.tv_viewer_trial_end);
        btnTrialLogin = findViewById(R.id.btn_viewer_trial_login);
        btnTrialBuy = findViewById(R.id.btn_viewer_trial_buy);
        topBar = findViewById(R.id.ll_viewer_top_bar);
        bottomBar = findViewById(R.id.ll_viewer_bottom_bar);
        tvTitle = findViewById(R.id.tv_viewer_title);
        tvPageNo = findViewById(R.id.tv_viewer_page_no);
        btnBookmark = findViewById(R.id.btn_viewer_bookmark);
        btnContents = findViewById(R.id.btn_viewer_contents);
        panel = findViewById(R.id.ll_viewer_panel);
        searchBar = findViewById(R.id.ll_viewer_search_bar);
        etSearch = findViewById(R.id.et_viewer_search);
        tvPanelTitle = findViewById(R.id.tv_viewer_panel_title);
        ListView lvPanel = findViewById(R.id.lv_viewer_panel);

        // Each id is looked up and used directly, so every one of them must exist in
        // viewer_activity_book.
        int[] buttons = {R.id.btn_viewer_trial_login, R.id.btn_viewer_trial_buy, R.id.btn_viewer_back, R.id.btn_viewer_contents,
                R.id.btn_viewer_bookmark, R.id.btn_viewer_bookmarks, R.id.btn_viewer_search, R.id.btn_viewer_share,
                R.id.btn_viewer_prev, R.id.btn_viewer_next, R.id.btn_viewer_search_go, R.id.btn_viewer_panel_close};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        tvTitle.setText(bookState.book.name);
        btnContents.setVisibility(bookState.isShowMenu ? View.VISIBLE : View.GONE);
        lvPanel.setAdapter(panelAdapter);
        lvPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The panel is closed first; then the page stored at the same index as the tapped
                // line opens, whether the line is a chapter, a bookmark or a search hit.
                hidePanel();
                goToPage(panelAdapter.pages.get(position));
            }
        });
        // Restores the bar visibility kept in the shared state, so a recreated activity shows the
        // bars as before.
        setBarsVisible(bookState.toolBarVisible);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With a width of 900, a tap at x 300 or less goes back, one between 300 and 600
                // toggles the bars, and one at 600 or more goes forward. While zoomed, every tap
                // toggles the bars, so a tap never turns away from the zoomed page.
                float w = pageArea.getWidth();
                if (bookState.isZoomState || (e.getX() > w / 3 && e.getX() < w * 2 / 3)) {
                    setBarsVisible(!bookState.toolBarVisible);
                } else if (e.getX() <= w / 3) {
                    prevPage();
                } else {
                    nextPage();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Each double tap steps the zoom; zoomAt uses the point only when zoom is entered.
                zoomAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Zoom sets disablePager, so flings do nothing then; a fling that is more vertical
                // than horizontal is also ignored.
                if (bookState.disablePager || Math.abs(vx) < Math.abs(vy)) {
                    return false;
                }
                // A negative vx means the finger moved left, which turns forward.
                if (vx < 0) {
                    nextPage();
                } else {
                    prevPage();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The translation is always measured from the first touch e1, so the patch shows
                // the whole drag so far, not only the last step.
                if (bookState.isZoomState && e1 != null) {
                    // The patch follows the finger; it is drawn anew when the finger lifts.
                    bookState.isDragAction = dragged = true;
                    dragStartX = e1.getX();
                    dragStartY = e1.getY();
                    ivZoom.setTranslationX(e2.getX() - e1.getX());
                    ivZoom.setTranslationY(e2.getY() - e1.getY());
                }
                return true;
            }
        });
        pageArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, and the listener always returns true so
                // the page area receives the whole gesture.
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP && dragged) {
                    bookState.isDragAction = dragged = false;
                    // Start minus end turns a drag into a pan: a finger moving left from x 500 to
                    // 400 gives dx 100, which moves the window right over the zoomed page.
                    panZoom(dragStartX - event.getX(), dragStartY - event.getY());
                }
                return true;
            }
        });
    }

    /**
     * Fits the PDF page (two side by side in landscape) into the screen, centred, and keeps the
     * rects in ViewerBookState.
     */
    private void setPageRect() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The short and long sides are taken apart from the current orientation, so the portrait
        // and landscape rects are both worked out at once.
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // If the PDF size is not known, the page is taken to be as large as the screen, so the
        // scale comes out as 1.
        float pw = bookState.pdfWidth > 0 ? bookState.pdfWidth : shortSide;
        float ph = bookState.pdfHeight > 0 ? bookState.pdfHeight : longSide;
        // Portrait scale: on a 1080x1920 screen with a 600x800 page, ps = min(1.8, 2.4) = 1.8,
        // giving a 1080x1440 page at y 240.
        float ps = Math.min(shortSide / pw, longSide / ph);
        // Landscape scale for two pages across the long side: with the same sizes, ls =
        // min(1920/1200, 1080/800) = 1.35, giving a 1620x1080 spread at x 150.
        float ls = Math.min(longSide / (2 * pw), shortSide / ph);
        // Order: portrait x, y, w, h; landscape x, y, w, h; the screen's width and height; the two
        // scales. The layout below reads pageX, pageY, pageW and pageH from bookState after this
        // call.
        bookState.setPageRect(new float[]{(shortSide - pw * ps) / 2, (longSide - ph * ps) / 2, pw * ps, ph * ps,
                (longSide - 2 * pw * ls) / 2, (shortSide - ph * ls) / 2, 2 * pw * ls, ph * ls,
                dm.widthPixels, dm.heightPixels, ps, ls});
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) bookState.pageW, (int) bookState.pageH);
        lp.leftMargin = (int) bookState.pageX;
        lp.topMargin = (int) bookState.pageY;
        llPages.setLayoutParams(lp);
        // The links layer takes the same rect as the page images, so a link's fractions of the
        // page land on the bitmap.
        rlLinks.setLayoutParams(new FrameLayout.LayoutParams(lp));
        ivRight.setVisibility(isLand ? View.VISIBLE : View.GONE);
    }

    /**
     * The spread's first page for a page in landscape: with a cover 0 (page 1 alone on the
     * right), 2, 4, ...; without one 1, 3, 5, ...
     */
    private static int spreadLeftPage(int page, boolean haveCover) {
        // With a cover, page 5 gives 4 (spread 4-5) and page 1 gives 0 (page 0 blank, page 1 on
        // the right). Without one, page 5 gives 5 (5-6) and page 6 gives 5.
        return haveCover ? page - page % 2 : page - (page - 1) % 2;
    }

    private void setSpread(int page) {
        if (isLand) {
            bookState.leftPageNo = spreadLeftPage(page, bookState.haveCover);
            bookState.rightPageNo = bookState.leftPageNo + 1;
        } else {
            // In portrait both fields hold the same page, so code that reads either of them gets
            // the page shown.
            bookState.leftPageNo = page;
            bookState.rightPageNo = page;
        }
    }

    /** The page read: the left page, or page 1 on a cover spread. */
    private int currentPage() {
        // On a cover spread leftPageNo is 0, so this gives 1.
        return Math.max(bookState.leftPageNo, 1);
    }

    private boolean trialLimited() {
        // pageCounts is the last page that can be reached; refreshTrial sets it to bookFreePages
        // while shidu holds.
        return bookState.shidu && bookState.pageCounts < bookState.pdfTotalPages;
    }

    private void nextPage() {
        // In landscape it counts on from the right page, so spread 4-5 goes to 6 and shows 6-7.
        goToPage((isLand ? bookState.rightPageNo : bookState.leftPageNo) + 1);
    }

    private void prevPage() {
        // Going back first closes the trial-end screen; it does not turn the page.
        if (trialEnd.getVisibility() == View.VISIBLE) {
            trialEnd.setVisibility(View.GONE);
        } else if (currentPage() > 1) {
            // Spread 6-7 goes to 5, which gives spread 4-5; on page 1, including the cover spread,
            // nothing happens.
            goToPage(currentPage() - 1);
        }
    }

    /** Shows the page (its spread in landscape) and keeps it as the page read. */
    public void goToPage(int page) {
        // Past the last reachable page, a trial shows its end screen, while a full book stays
        // where it is. Example: with 7 pages and spread 6-7, the next turn asks for 8 and returns
        // here.
        if (page > bookState.pageCounts) {
            if (trialLimited()) {
                showTrialEnd();
            }
            return;
        }
        // 0 or less becomes page 1, which gives the cover spread 0-1 when there is a cover.
        page = Math.max(page, 1);
        // The zoom belongs to the old page, so it ends before the spread changes.
        exitZoom();
        trialEnd.setVisibility(View.GONE);
        setSpread(page);
        bookState.lastReadPage = currentPage();
        showPages();
        // Every turn stores the page read for this book.
        BookStoreAndSetDAO.getInstance().insertReadRecord(bookState.bookId, bookState.lastReadPage);
        // Turns that come quickly one after another keep moving this delayed run further on, so
        // only the spread where the reader stops gets prepared.
        requestPrepare(ViewerBookConstants.LOW_TURN_PAGE_DELAY);
    }

    private void showPages() {
        // The old page's boxes and their full-screen videos go first, so nothing from it stays
        // over the new page.
        clearLinks();
        // In landscape the cover spread passes page 0, which showPage treats as outside the book
        // and leaves blank.
        boolean ready = showPage(ivLeft, isLand ? bookState.leftPageNo : currentPage());
        if (isLand) {
            // &= does not short-circuit, so the right page is still drawn when the left is
            // missing, and the loading text shows if either one is missing.
            ready &= showPage(ivRight, bookState.rightPageNo);
        }
        tvLoading.setVisibility(ready ? View.GONE : View.VISIBLE);
        String shown = String.valueOf(currentPage());
        // Examples: spread 4-5 shows "4-5"; the cover spread shows "1"; with 6 reachable pages,
        // spread 6-7 shows only "6".
        if (isLand && bookState.leftPageNo >= 1 && bookState.rightPageNo <= bookState.pageCounts) {
            shown += "-" + bookState.rightPageNo;
        }
        // The total is pdfTotalPages, not pageCounts, so a trial still shows the book's full
        // length.
        tvPageNo.setText(getString(R.string.viewer_page_no, shown, bookState.pdfTotalPages));
        btnBookmark.setText(bookState.bookmarks != null && bookState.bookmarks.contains(currentPage())
                ? R.string.viewer_bookmark_remove : R.string.viewer_bookmark_add);
        // The right page's boxes start half a spread to the right.
        addLinks(isLand ? bookState.leftPageNo : currentPage(), 0);
        if (isLand) {
            addLinks(bookState.rightPageNo, bookState.pageW / 2);
        }
    }

    /** False when the page is in the book but its image is not ready yet. */
    private boolean showPage(ImageView iv, int page) {
        // The old image is cleared before anything else, so a page that is not ready never shows
        // the previous page.
        BookUtil.clearImageView(iv);
        if (page < 1 || page > bookState.pageCounts) {
            // In landscape INVISIBLE keeps the half's space, so the other page stays in place;
            // true is returned so a page outside the book never shows the loading text.
            iv.setVisibility(isLand ? View.INVISIBLE : View.VISIBLE);
            return true;
        }
        iv.setVisibility(View.VISIBLE);
        Bitmap bm = null;
        // The file is decoded at the page rect's size only if it exists; otherwise bm stays null
        // and the page counts as not ready.
        if (CommonUtils.imageExists(bookState.bookId, page)) {
            bm = FileCache.getLocalImage(String.format(bookState.imgPath, page), (int) bookState.pageW, (int) bookState.pageH);
        }
        if (bm == null) {
            // The loading text names the missing page; in landscape the right page is checked
            // second, so its number wins when both are missing.
            tvLoading.setText(getString(R.string.viewer_page_loading, page));
        }
        iv.setImageBitmap(bm);
        return bm != null;
    }

    /**
     * Makes the pages around the shown ones ready, nearest first (CommonUtils.checkNeedLoadPages),
     * then shows them; a page not downloaded yet waits for its download.
     */
    private void requestPrepare(long delay) {
        // Removing the pending run first means that of several requests within the delay, only the
        // last one runs.
        handler.removeCallbacks(prepareRunnable);
        handler.postDelayed(prepareRunnable, delay);
    }

    private final Runnable prepareRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs on the main thread, and preparing is cleared there as well, so the flag
            // never needs a lock.
            if (preparing) {
                prepareAgain = true;
                return;
            }
            preparing = true;
            // These values are read on the main thread now, so the worker does not see a spread
            // changed by a later turn.
            final int bookId = bookState.bookId;
            final int left = isLand ? bookState.leftPageNo : currentPage();
            final boolean land = isLand;
            final int counts = bookState.pageCounts;
            pageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ArrayList<Integer>> pages = CommonUtils.checkNeedLoadPages(bookId, left, land, counts);
                    // The first three lists are worked through in order, so the pages that
                    // checkNeedLoadPages puts first are ready first.
                    for (int i = 0; i < 3; i++) {
                        for (int page : pages.get(i)) {
                            // Checked before each page: shutdown in onDestroy does not interrupt,
                            // so a closed activity stops after the page it is working on.
                            if (isDestroyed()) {
                                return;
                            }
                            BookViewerWorker.getInstance().parsePage(bookId, page);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the destroyed check, so the flag is always reset once
                            // a pass ends.
                            preparing = false;
                            if (isDestroyed()) {
                                return;
                            }
                            // Redraws so that pages which have just become ready replace the
                            // loading text.
                            showPages();
                            // One extra pass for a request that came in while this one ran, at no
                            // delay.
                            if (prepareAgain) {
                                prepareAgain = false;
                                requestPrepare(0);
                            }
                        }
                    });
                }
            });
        }
    };

    /** The page's video links as boxes over it; x0 is the page's left edge in the spread. */
    private void addLinks(int page, float x0) {
        // The blank half of a cover spread (page 0) and pages past the end get no links.
        if (page < 1 || page > bookState.pageCounts) {
            return;
        }
        ArrayList<MediaBaseEntity> links;
        // If the links cannot be read, the error is logged and the page shows without boxes.
        try {
            links = ViewerDAO.getInstance().getPageLinks(bookState.bookId, page);
        } catch (Exception e) {
            LogTool.error(e);
            return;
        }
        // Fractions are of one page: in a 1620-wide spread a right-page link at positionX 0.25
        // gets boxW 810 and margin 810 + 202 = 1012.
        float boxW = isLand ? bookState.pageW / 2 : bookState.pageW;
        float boxH = bookState.pageH;
        for (MediaBaseEntity link : links) {
            // Only links that show a video or play one on a tap get a box.
            if (link.showType != MediaBaseEntity.TYPE_VIDEO && link.eventType != MediaBaseEntity.TYPE_VIDEO) {
                continue;
            }
            PageLinkVideoBox box = new PageLinkVideoBox(this);
            box.initParameter(this, bookState, link, isLand, false, false);
            // Settings are kept by link type and are there only after getViewerData has stored
            // them.
            LinkSetting setting = bookState.linkSettingArray == null ? null : bookState.linkSettingArray.get(MediaBaseEntity.TYPE_VIDEO);
            if (setting != null && setting.showFrame && !TextUtils.isEmpty(setting.frameColor)) {
                // The coloured background shows through the 3-pixel padding as a frame around the
                // video.
                box.setBackgroundColor(Color.parseColor(setting.frameColor));
                box.setPadding(3, 3, 3, 3);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (link.positionW * boxW), (int) (link.positionH * boxH));
            lp.leftMargin = (int) (x0 + link.positionX * boxW);
            lp.topMargin = (int) (link.positionY * boxH);
            rlLinks.addView(box, lp);
            linkBoxes.add(box);
            linkIds.add(link.objId);
        }
    }

    /** Takes the shown page's video boxes (and a video of theirs shown full screen) away. */
    private void clearLinks() {
        for (PageLinkVideoBox box : linkBoxes) {
            // Each video is paused before its box is removed, so its playback ends with the page.
            box.pauseVideo();
            rlLinks.removeView(box);
        }
        linkBoxes.clear();
        for (int id : linkIds) {
            // A full-screen video's fragment is found by the tag prefix plus the link's objId.
            Fragment f = fragmentManager.findFragmentByTag(PageLinkVideoBox.TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + id);
            if (f != null) {
                // commitAllowingStateLoss does not throw if this runs after the state is saved,
                // which a posted callback can do.
                fragmentManager.beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
        linkIds.clear();
    }

    // ---- zoom ----

    /** Steps the zoom (1, 2, 4, back to 1) keeping the point under the finger in place. */
    private void zoomAt(float x, float y) {
        // Takes the first zoom value above the current scale; with values 1, 2, 4, scale 1 goes to
        // 2, 2 goes to 4, and 4 finds none and leaves zoom.
        float next = ViewerBookConstants.MIN_ZOOM_VALUE;
        for (float v : bookState.zoomValues) {
            if (v > bookState.zoomScale) {
                next = v;
                break;
            }
        }
        if (next <= ViewerBookConstants.MIN_ZOOM_VALUE) {
            exitZoom();
            return;
        }
        // Only the double tap that enters zoom chooses the page and pivot; later steps zoom
        // further about that first point.
        if (!bookState.isZoomState) {
            float px = x - bookState.pageX;
            float py = y - bookState.pageY;
            zoomBoxW = isLand ? bookState.pageW / 2 : bookState.pageW;
            // In landscape a tap on the right half of the spread zooms the right page.
            zoomBoxX = isLand && px >= zoomBoxW ? zoomBoxW : 0;
            int page = isLand ? (zoomBoxX > 0 ? bookState.rightPageNo : bookState.leftPageNo) : currentPage();
            // A tap outside the page rect, or on the blank cover half, does not start a zoom.
            if (px < 0 || py < 0 || px > bookState.pageW || py > bookState.pageH || page < 1 || page > bookState.pageCounts) {
                return;
            }
            zoomPage = page;
            bookState.zoomPivotX = px - zoomBoxX;
            bookState.zoomPivotY = py;
            bookState.isZoomState = true;
            bookState.disablePager = true;
        }
        bookState.zoomScale = next;
        // pivot times (s - 1) keeps the pivot in place: with pivot 300 at scale 2 the offset is
        // 300, and the point at 600 on the zoomed page shows at 600 - 300 = 300.
        bookState.zoomTranslationX = bookState.zoomPivotX * (next - 1);
        bookState.zoomTranslationY = bookState.zoomPivotY * (next - 1);
        drawZoom();
    }

    private void panZoom(float dx, float dy) {
        // drawZoom clamps the sum, so a long drag stops at the page's edge.
        bookState.zoomTranslationX += dx;
        bookState.zoomTranslationY += dy;
        drawZoom();
    }

    /** Draws the part of the zoomed page that the page's box shows, sharp (PdfParser.getPageRectBitmap). */
    private void drawZoom() {
        final float s = bookState.zoomScale;
        final float boxW = zoomBoxW;
        final float boxH = bookState.pageH;
        // The offset is kept within 0 to box times (s - 1): a 1080-wide box at scale 2 can pan at
        // most 1080, so the window never leaves the page.
        bookState.zoomTranslationX = Math.max(0, Math.min(bookState.zoomTranslationX, boxW * (s - 1)));
        bookState.zoomTranslationY = Math.max(0, Math.min(bookState.zoomTranslationY, boxH * (s - 1)));
        // The values are copied here because the task runs later on pageExecutor, after any
        // preparation queued before it.
        final int tx = (int) bookState.zoomTranslationX;
        final int ty = (int) bookState.zoomTranslationY;
        final int page = zoomPage;
        final int bookId = bookState.bookId;
        final String fontUrl = bookState.bookFontFileUrl;
        pageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                try {
                    File merged = mergedPdf(bookId, page);
                    String font = TextUtils.isEmpty(fontUrl) ? "" : FileTool.getLocalFileByUrl(bookId, fontUrl).getAbsolutePath();
                    // Renders the zoomed page at boxW·s by boxH·s and takes the box-sized part at
                    // the offset, so the patch is sharp, not an enlarged bitmap.
                    bm = zoomParser.getPageRectBitmap(merged.getAbsolutePath(), font, (int) (boxW * s), (int) (boxH * s), tx, ty, (int) boxW, (int) boxH);
                } catch (Exception e) {
                    LogTool.error(e);
                }
                final Bitmap patch = bm;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A patch that arrives after zoom has ended is dropped; a failed render
                        // leaves the previous patch as it was.
                        if (isDestroyed() || !bookState.isZoomState || patch == null) {
                            return;
                        }
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) boxW, (int) boxH);
                        // The patch covers the zoomed half of the spread.
                        lp.leftMargin = (int) (bookState.pageX + zoomBoxX);
                        lp.topMargin = (int) bookState.pageY;
                        ivZoom.setLayoutParams(lp);
                        // The drag's translation is reset, because the new patch already includes
                        // the pan.
                        ivZoom.setTranslationX(0);
                        ivZoom.setTranslationY(0);
                        BookUtil.clearImageView(ivZoom);
                        ivZoom.setImageBitmap(patch);
                        ivZoom.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /** The page's merged PDF under the book's current file names, merged now if only its body is there. */
    private File mergedPdf(int bookId, int page) throws Exception {
        // Index 1 of the stored file urls names the pages file; without a record, the name kept in
        // the state is used.
        String[] urls = ViewerDAO.getInstance().getBookFileUrls(bookId);
        String pagesUrl = urls == null ? bookState.bookBigPdfFileUrl : urls[1];
        File merged = FileTool.getMergePdfFile(bookId, page, pagesUrl);
        if (!merged.exists()) {
            // A page not merged yet is prepared here, on the calling pageExecutor thread.
            BookViewerWorker.getInstance().parsePage(bookId, page);
        }
        // Falls back to the file under the state's url name when none exists under the stored one.
        return merged.exists() ? merged : FileTool.getMergePdfFile(bookId, page, bookState.bookBigPdfFileUrl);
    }

    private void exitZoom() {
        bookState.isZoomState = false;
        bookState.disablePager = false;
        bookState.zoomScale = ViewerBookConstants.MIN_ZOOM_VALUE;
        bookState.zoomTranslationX = bookState.zoomTranslationY = 0;
        // The patch is hidden and cleared only when it is showing.
        if (ivZoom != null && ivZoom.getVisibility() == View.VISIBLE) {
            ivZoom.setVisibility(View.GONE);
            BookUtil.clearImageView(ivZoom);
        }
    }

    // ---- bars, panels ----

    private void setBarsVisible(boolean visible) {
        bookState.toolBarVisible = visible;
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showPanel(int type) {
        panelType = type;
        // The state keeps whether the search bar is open.
        bookState.searchBarVisible = type == PANEL_SEARCH;
        searchBar.setVisibility(type == PANEL_SEARCH ? View.VISIBLE : View.GONE);
        // The list starts empty for each panel; the search panel stays empty until search results
        // arrive.
        panelAdapter.clear();
        if (type == PANEL_CONTENTS) {
            tvPanelTitle.setText(R.string.viewer_contents);
            // The chapter holding the page read is set in bold.
            int current = currentChapter(currentPage());
            for (int i = 0; i < bookState.bookMenuArray.size(); i++) {
                BookMenu menu = bookState.bookMenuArray.get(i);
                // Four spaces for each level past the first: level 3 gets 8 spaces, level 1 or
                // less none.
                SpannableString text = new SpannableString(TextUtils.join("", Collections.nCopies(Math.max(menu.level - 1, 0), "    "))
                        + menu.title + "   " + getString(R.string.viewer_list_page, menu.startPage));
                if (i == current) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
                }
                panelAdapter.add(text, menu.startPage);
            }
        } else if (type == PANEL_BOOKMARKS) {
            // The bookmarks come out in page order, because toggleBookmark sorts the list after
            // each addition.
            tvPanelTitle.setText(bookState.bookmarks.isEmpty() ? R.string.viewer_no_bookmarks : R.string.viewer_bookmarks);
            for (int page : bookState.bookmarks) {
                panelAdapter.add(getString(R.string.viewer_list_page, page), page);
            }
        } else {
            tvPanelTitle.setText(bookState.searchKeyWord);
            etSearch.setText(bookState.searchKeyWord);
        }
        panel.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        // panelType 0 makes onSearchPageEnd drop results that arrive later.
        panelType = 0;
        bookState.searchBarVisible = false;
        panel.setVisibility(View.GONE);
        FragmentWorker.hideInput(this);
    }

    /** The index in bookMenuArray of the chapter holding the page (the last one starting at or before it), or -1. */
    private static int findChapter(ArrayList<BookMenu> menus, int page) {
        int found = -1;
        for (int i = 0; menus != null && i < menus.size(); i++) {
            // Every entry is checked and the last match kept: with starts 1, 5, 9, page 7 gives
            // index 1 and page 0 gives -1.
            if (menus.get(i).startPage <= page) {
                found = i;
            }
        }
        return found;
    }

    private int currentChapter(int page) {
        return findChapter(bookState.bookMenuArray, page);
    }

    /** Marks the page read, or takes its mark away, for the app's member. */
    private void toggleBookmark() {
        int page = currentPage();
        int memberId = MyApplication.instance.member.id;
        if (bookState.bookmarks.contains(page)) {
            // The cast makes remove take the page as a value, not as a list index.
            bookState.bookmarks.remove((Integer) page);
            ViewerDAO.getInstance().deleteBookmark(bookState.bookId, memberId, page);
        } else {
            bookState.bookmarks.add(page);
            // Kept sorted so the bookmarks panel lists pages in order.
            Collections.sort(bookState.bookmarks);
            ViewerDAO.getInstance().addBookmark(bookState.bookId, memberId, page);
        }
        // Redraws so the bookmark button shows the new add or remove label.
        showPages();
    }

    /**
     * Searches the book's readable pages for the words; pages downloaded but not yet made ready
     * are made ready first, as the search reads their text.
     */
    private void search() {
        final String word = etSearch.getText().toString().trim();
        // An empty or blank query does nothing and keeps the previous keyword.
        if (word.isEmpty()) {
            return;
        }
        bookState.searchKeyWord = word;
        showPanel(PANEL_SEARCH);
        FragmentWorker.hideInput(this);
        // The previous search is stopped before the pages for the new one are prepared.
        searchListManager.stopSearchTask();
        final int bookId = bookState.bookId;
        final int counts = bookState.pageCounts;
        pageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any page up to pageCounts without a search XML is prepared first; the work waits
                // on pageExecutor behind page preparation.
                for (int page = 1; page <= counts && !isDestroyed(); page++) {
                    try {
                        if (!FileTool.getSearchXmlFile(bookId, page).exists()) {
                            BookViewerWorker.getInstance().parsePage(bookId, page);
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If another keyword was searched meanwhile, this one does not start, so
                        // only the last query runs.
                        if (isDestroyed() || !word.equals(bookState.searchKeyWord)) {
                            return;
                        }
                        try {
                            searchListManager.startSearch(word, counts, bookId);
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }
        });
    }

    private void onSearchPageEnd(Text text, String word) {
        // Results for an older keyword, or results that arrive with the search panel closed, are
        // dropped.
        if (panelType != PANEL_SEARCH || !TextUtils.equals(word, bookState.searchKeyWord) || text == null || text.getSearchResults() == null) {
            return;
        }
        for (SearchListItem item : text.getSearchResults()) {
            // Each hit line starts with its page label and then the snippet with the keyword
            // coloured.
            SpannableStringBuilder line = new SpannableStringBuilder(getString(R.string.viewer_list_page, item.getPageNo()) + "   ");
            line.append(item.getItem());
            panelAdapter.add(line, item.getPageNo());
        }
    }

    // ---- trial: log in or buy ----

    private void showTrialEnd() {
        Book book = bookState.book;
        // The login button appears only for member type 2, the buy button only for books with
        // CHARGE_ALL_PAY.
        boolean guest = MyApplication.instance.member.type == 2;
        boolean buy = book.charge == Const.CHARGE_ALL_PAY;
        tvTrialEnd.setText(getString(R.string.viewer_trial_end) + "\n"
                + getString(buy ? R.string.viewer_trial_end_buy : R.string.viewer_trial_end_login));
        btnTrialLogin.setVisibility(guest ? View.VISIBLE : View.GONE);
        btnTrialBuy.setVisibility(buy ? View.VISIBLE : View.GONE);
        trialEnd.setVisibility(View.VISIBLE);
    }

    private void onLoginClick() {
        // The flag is set before the login starts; closeViewer clears it.
        MyApplication.instance.viewerLoginClickFlag = true;
        thirdLogin();
    }

    private void onBuyClick() {
        Book book = bookState.book;
        MyApplication.instance.viewerPayClickFlag = true;
        // viewerPayId and viewerPayClickFlag let an "action_pay_duplicate" broadcast be taken as a
        // purchase made here.
        MyApplication.instance.viewerPayId = book.id;
        showPayFragment(book.id, 1, book.name, String.valueOf(book.curPrice), book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }

    /**
     * After a login or a purchase in the viewer: the book as the member now has it decides the
     * trial again; unlocked, the pages past the trial are downloaded.
     */
    private void refreshTrial(final boolean paid) {
        final int bookId = bookState.bookId;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The book and bookmarks are read off the main thread, and the state is
                    // changed only on the main thread.
                    final Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);
                    final int memberId = MyApplication.instance.member.id;
                    final ArrayList<Integer> bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(bookId, memberId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed() || book == null) {
                                return;
                            }
                            if (paid) {
                                // A purchase reported here counts as paid even if the stored book
                                // does not show it yet.
                                book.payed = Const.PAYED_PAYED;
                            }
                            // The new book record keeps the old record's last page.
                            book.lastPageNo = bookState.book.lastPageNo;
                            bookState.book = book;
                            bookState.isBuy = book.payed == Const.PAYED_PAYED;
                            bookState.shidu = BookshelfDAO.isShidu(book);
                            // While still a trial, only the free pages can be reached; otherwise
                            // every page of the PDF can.
                            bookState.pageCounts = bookState.shidu ? bookState.bookFreePages : bookState.pdfTotalPages;
                            bookState.userId = memberId;
                            bookState.bookmarks = bookmarks;
                            if (!bookState.shidu) {
                                trialEnd.setVisibility(View.GONE);
                                // If only the trial pages were downloaded, the rest of the book is
                                // queued for download.
                                if (ViewerDAO.getInstance().isTrialDownload(bookId)) {
                                    DownloadManager.getInstance().addBook(bookId, true);
                                }
                            }
                            showPages();
                        }
                    });
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    // ---- data from the server ----

    /** Fetches the book's contents, link settings and page links, keeps them and shows them. */
    private void getViewerData() {
        // Offline, nothing is fetched, and the viewer works without contents or link settings.
        if (!RequestWorker.networkIsAvailable()) {
            return;
        }
        final int bookId = bookState.bookId;
        RequestWorker.getBookViewerData(VOLLEY_TAG, bookId, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // Parsing and the database reads run off the main thread, on the app's executor.
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!ResponseWorker.parseBookViewerData(bookId, response)) {
                                return;
                            }
                            final SparseArray<Object> menu = ViewerDAO.getInstance().getBookMenu(bookId);
                            final SparseArray<LinkSetting> settings = ViewerDAO.getInstance().getLinkSetting(bookId);
                            handler.post(new Runnable() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void run() {
                                    // Dropped if the activity is gone or the state now holds
                                    // another book.
                                    if (isDestroyed() || bookState.bookId != bookId) {
                                        return;
                                    }
                                    // Index 0 of the menu holds the chapter list, index 1 the page
                                    // index.
                                    bookState.bookMenuArray = (ArrayList<BookMenu>) menu.get(0);
                                    bookState.bookMenuPageIndex = (SparseArray<Integer>) menu.get(1);
                                    bookState.linkSettingArray = settings;
                                    showPages();
                                }
                            });
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    // ---- clicks, back, leaving ----

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_viewer_trial_login:
                // The trial buttons send local broadcasts, which ViewerReceiver turns into
                // onLoginClick and onBuyClick.
                BroadcastTool.sendLocalBroadcast(new Intent(ViewerBookConstants.BROADCAST_USER_LOGIN_CLICK));
                break;
            case R.id.btn_viewer_trial_buy:
                BroadcastTool.sendLocalBroadcast(new Intent(ViewerBookConstants.BROADCAST_USER_BUY_CLICK));
                break;
            case R.id.btn_viewer_back:
                finish();
                break;
            case R.id.btn_viewer_contents:
                showPanel(PANEL_CONTENTS);
                break;
            case R.id.btn_viewer_bookmark:
                toggleBookmark();
                break;
            case R.id.btn_viewer_bookmarks:
                showPanel(PANEL_BOOKMARKS);
                break;
            case R.id.btn_viewer_search:
                showPanel(PANEL_SEARCH);
                break;
            case R.id.btn_viewer_search_go:
                search();
                break;
            case R.id.btn_viewer_panel_close:
                hidePanel();
                break;
            case R.id.btn_viewer_share:
                Book book = bookState.book;
                // The page read goes with the share.
                FragmentWorker.showShareDialog(book.cover, book.intro, book.name, fragmentManager, book.id, book.companyId,
                        currentPage(), bookState.serialNo);
                break;
            case R.id.btn_viewer_prev:
                prevPage();
                break;
            case R.id.btn_viewer_next:
                nextPage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: a full-screen video, then the panel, then the zoom,
        // then the back stack, and only then the activity.
        Fragment video = fragmentManager.findFragmentById(R.id.container_fullscreen_link);
        if (video != null) {
            ((FullScreenVideo) video).pauseVideo();
            fragmentManager.beginTransaction().remove(video).commit();
        } else if (panel.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else if (bookState.isZoomState) {
            exitZoom();
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (started) {
            BroadcastTool.unregisterLocalReceiver(receiver);
            // Drops every queued prepare, zoom and search callback, so none of them touches views
            // after this.
            handler.removeCallbacksAndMessages(null);
            // No interrupt: a page cut off while merging would lose its body.
            pageExecutor.shutdown();
            for (PageLinkVideoBox box : linkBoxes) {
                box.pauseVideo();
            }
            // A recreated activity keeps the shared state; only a real exit releases it.
            if (isFinishing()) {
                closeViewer();
            }
        }
        super.onDestroy();
    }

    /** Leaving the book: its search and download stop, the store is told (quit_viewer). */
    private void closeViewer() {
        searchListManager.stopSearchTask();
        DownloadManager.getInstance().stopDownloadWhileExitViewer(bookState.bookId);
        // Reports the close together with the page read and whether the book is bought.
        StatisticWorker.openCloseBook(false, bookState.bookId, bookState.book.companyId, currentPage(), bookState.serialNo, bookState.isBuy);
        MyApplication app = MyApplication.instance;
        app.inViewer = false;
        app.inViewerBookId = -1;
        app.viewerLoginClickFlag = false;
        app.viewerPayClickFlag = false;
        sendQuitViewerBroadcast();
        // Released last, because the steps above still read the book's state.
        bookState.release();
    }

    private void initReceiver() {
        receiver = new ViewerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ViewerBookConstants.BROADCAST_VIEWER_SEARCH_ONE_PAGE_END);
        filter.addAction(ViewerBookConstants.BROADCAST_USER_LOGIN_CLICK);
        filter.addAction(ViewerBookConstants.BROADCAST_USER_BUY_CLICK);
        filter.addAction(ViewerBookConstants.BROADCAST_DOWNLOAD_MEDIA_JUMP_OVER);
        filter.addAction(Const.ACTION_VIEWER_LOGIN_SUCCESS);
        filter.addAction(Const.ACTION_VIEWER_BOOK_PAY_SUCCESS);
        filter.addAction("action_pay_duplicate");
        filter.addAction("action_download_ok");
        BroadcastTool.registerLocalReceiver(receiver, filter);
    }

    class ViewerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(BookActivity.this, intent)) {
                return;
            }
            switch (intent.getAction()) {
                case ViewerBookConstants.BROADCAST_VIEWER_SEARCH_ONE_PAGE_END:
                    onSearchPageEnd((Text) intent.getSerializableExtra(ViewerBookConstants.KEY_SEARCH_ONE_PAGE_SESULT),
                            intent.getStringExtra(ViewerBookConstants.KEY_SEARCH_WORD));
                    break;
                case ViewerBookConstants.BROADCAST_USER_LOGIN_CLICK:
                    onLoginClick();
                    break;
                case ViewerBookConstants.BROADCAST_USER_BUY_CLICK:
                    onBuyClick();
                    break;
                case ViewerBookConstants.BROADCAST_DOWNLOAD_MEDIA_JUMP_OVER:
                    for (PageLinkVideoBox box : linkBoxes) {
                        box.refreshFirstImage();
                    }
                    break;
                case Const.ACTION_VIEWER_LOGIN_SUCCESS:
                    MyApplication.instance.viewerLoginSuccess = true;
                    refreshTrial(false);
                    break;
                case Const.ACTION_VIEWER_BOOK_PAY_SUCCESS:
                    // Only a purchase of this book counts; an intent without an item key counts as
                    // key 1.
                    if (intent.getIntExtra("bundle_key_item_id", -1) == bookState.bookId && intent.getIntExtra("bundle_key_item_key", 1) == 1) {
                        MyApplication.instance.viewerPaySuccess = true;
                        refreshTrial(true);
                    }
                    break;
                case "action_pay_duplicate":
                    // A duplicate-payment notice counts as a purchase only if the purchase was
                    // started from this viewer.
                    if (MyApplication.instance.viewerPayClickFlag) {
                        refreshTrial(true);
                    }
                    break;
                case "action_download_ok":
                    // When this book's download finishes, the nearby pages are prepared at once.
                    if (intent.getIntExtra("key_download_id", -1) == bookState.bookId) {
                        requestPrepare(0);
                    }
                    break;
            }
        }
    }

    /** The lines of the side panel (contents, bookmarks or search hits) and the page each opens. */
    private class PanelAdapter extends BaseAdapter {
        /**
         * texts and pages are parallel lists: a line and the page it opens share an index.
         */
        final ArrayList<CharSequence> texts = new ArrayList<>();
        final ArrayList<Integer> pages = new ArrayList<>();

        void add(CharSequence text, int page) {
            texts.add(text);
            pages.add(page);
            notifyDataSetChanged();
        }

        void clear() {
            texts.clear();
            pages.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return texts.size();
        }

        @Override
        public Object getItem(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the lines carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list passes them back, so viewer_item_list must have a
            // TextView as its root.
            TextView tv = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(BookActivity.this).inflate(R.layout.viewer_item_list, parent, false));
            tv.setText(texts.get(position));
            return tv;
        }
    }
}

/*
 * Robolectric tests for the book set activity, run against a local StubServer whose data and app
 * type are set per test. Most tests call open to start the server and activity and wait for the
 * home page rows. The row, click, frag and coverButton helpers then reach holders, fragments and
 * cover buttons, and tearDown ends the activity and server after each test. The last two tests
 * build an AdapterBigCover and a BlurBitmapTask directly, with only the server and no book set
 * activity.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.customview.ListSwitchButton;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.ShelfTestSupport;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSlideHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSpreadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.viewpager.adapter.bookset.AdapterBigCover;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.start;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book set app: home page channels and their buttons, the side menu, the single book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BookSetTest {
    private StubServer server;
    private ActivityController<BookSetActivity> controller;
    private BookSetActivity act;
    private RecyclerView rv;

    /** The start with the server set to the app type; waits for the home page's rows. */
    private void open(String appType, final int rows) throws Exception {
        // The stub server reads the app type from this system property, so it must be set before
        // the server starts.
        System.setProperty("stub.appType", appType);
        // A server created earlier by the test is kept, so data that test changed before open is
        // what the page loads.
        server = (server == null ? new StubServer() : server).start();
        controller = Robolectric.buildActivity(BookSetActivity.class, start()).setup();
        act = controller.get();
        // The home page's list sits inside a pull-refresh wrapper, and getRefreshView gives the
        // RecyclerView inside it.
        rv = (RecyclerView) ((PullRefreshRecyclerView) frag("frag_home_page").getView().findViewById(R.id.ptr_rv_home_page)).getRefreshView();
        // The wait ends only when the adapter holds exactly the expected row count and position 0
        // is bound as a BigCoverHolder.
        waitUntil(() -> rv.getAdapter().getItemCount() == rows && rv.findViewHolderForAdapterPosition(0) instanceof BigCoverHolder);
    }

    @After
    public void tearDown() {
        // The page's requests and broadcasts end with it, not in the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("stub.appType");
        // Tests that never call open leave controller null, but they all start a server, so it is
        // stopped here too.
        server.stop();
    }

    private Fragment frag(String tag) {
        // Pending fragment commits are applied first, so a fragment added or removed by the last
        // click is already visible to the lookup.
        act.getFragmentManager().executePendingTransactions();
        return act.getFragmentManager().findFragmentByTag(tag);
    }

    private RecyclerView.ViewHolder row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled to it and the loop run idle first.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static void click(View v) {
        // The click time kept in UITool is set back to 0 before each click, so clicks made in
        // quick succession by a test start from the same state.
        UITool.lastClickTime = 0;
        v.performClick();
        idle();
    }

    /** The action button of a book's page in a pager of covers. */
    private static View coverButton(ViewGroup pager, int bookId) {
        // Only pages the pager has created are its children, so this returns null for a book whose
        // page is not built yet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.btn_big_cover_action);
            if (((Book) b.getTag(R.id.book_set_goods_obj)).id == bookId) return b;
        }
        return null;
    }

    @Test
    public void homePageShowsEveryChannelKindWithReadLoginAndBuyButtons() throws Exception {
        open("2", 7);
        // Expected holder class for each of the seven rows, in adapter order.
        Class<?>[] kinds = {BigCoverHolder.class, BigBannerHolder.class, BigImgHolder.class, BookSetListSpreadHolder.class,
                BookSetListSlideHolder.class, BookSetListSlideHolder.class, BookSetListSpreadHolder.class};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], row(i).getClass());
        }
        // "Pocket Shelf" switches from Harbor Stories (3 books) to Field Guides (2).
        ListSwitchButton lsb = (ListSwitchButton) row(6).itemView.findViewById(R.id.lsb_list_spread);
        assertEquals("Field Guides", ((TextView) lsb.getChildAt(1)).getText().toString());
        RecyclerView grid = (RecyclerView) row(6).itemView.findViewById(R.id.rv_list_spread);
        assertEquals(3, grid.getAdapter().getItemCount());
        click(lsb.getChildAt(1));
        assertEquals(2, ((RecyclerView) row(6).itemView.findViewById(R.id.rv_list_spread)).getAdapter().getItemCount());

        // Harbor Stories for the guest: 101 free (read), 103 for members (log in), 112 paid (buy).
        ViewPager covers = (ViewPager) row(0).itemView.findViewById(R.id.vp_book_set_big_cover);
        click(coverButton(covers, 101));
        Intent read = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(101, read.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, 0));
        click(coverButton(covers, 103));
        assertNotNull(frag("frag_tag_third_login"));
        // A ViewPager keeps only pages near the current one, so it is moved to page 2 before
        // looking for book 112's button.
        covers.setCurrentItem(2);
        idle();
        click(coverButton(covers, 112));
        // The pay fragment appears only after the loop has run, so it is waited for rather than
        // asserted at once.
        waitUntil(() -> frag("frag_tag_pay") != null);
    }

    /** A slide row keeps the page of each series, also when a holder is bound afresh to it. */
    @Test
    public void slideRowKeepsThePageOfEachSeries() throws Exception {
        server = new StubServer();
        // City Lights, the second series of "Roads and Cities", gets a second page
        server.data.getJSONObject("store").getJSONArray("series").getJSONObject(2).getJSONArray("book_ids").put(102);
        open("2", 7);
        // Selects the second series of the slide row at position 5.
        click(((ViewGroup) row(5).itemView.findViewById(R.id.lsb_list_slide)).getChildAt(1));
        RecyclerView.Adapter a = rv.getAdapter();
        // A holder made outside the list is bound to row 5 and its pager moved to page 1. A second
        // fresh holder bound to the same row must show page 1 too, so the page has to be kept with
        // the row's data and not in the holder.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(5));
        a.bindViewHolder(h, 5);
        ((ViewPager) h.itemView.findViewById(R.id.vp_list_slide)).setCurrentItem(1);
        a.bindViewHolder(h = a.createViewHolder(rv, a.getItemViewType(5)), 5);
        assertEquals(1, ((ViewPager) h.itemView.findViewById(R.id.vp_list_slide)).getCurrentItem());
    }

    @Test
    public void sideMenuSwitchesBetweenTheHomePageAndThePersonalPage() throws Exception {
        open("2", 7);
        click(act.findViewById(R.id.btn_menu));
        click(frag("frag_menu").getView().findViewById(R.id.btn_book_set_menu_personal_page));
        // Picking an entry closes the menu fragment as well as switching pages.
        assertNull(frag("frag_menu"));
        assertTrue(frag("frag_home_page").isHidden());
        assertFalse(frag("frag_personal_page").isHidden());
        click(act.findViewById(R.id.btn_menu));
        click(frag("frag_menu").getView().findViewById(R.id.btn_book_set_menu_primary_page));
        assertFalse(frag("frag_home_page").isHidden());
        assertTrue(frag("frag_personal_page").isHidden());
    }

    @Test
    public void singleBookShowsItsCoverOverItsBlurAndDownloadsOncePaid() throws Exception {
        // The static field named instance is cleared, so no DownloadManager held from an earlier
        // test is left there.
        Field dm = DownloadManager.class.getDeclaredField("instance");
        dm.setAccessible(true);
        dm.set(null, null);
        // External storage is reported as mounted and Wi-Fi as on before the page opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShelfTestSupport.setWifi(true);
        // With app type "1" the home page has a single row.
        open("1", 1);
        BigCoverHolder holder = (BigCoverHolder) row(0);
        ViewPager covers = holder.itemView.findViewById(R.id.vp_book_set_big_cover);
        assertEquals(1, covers.getAdapter().getCount());
        // With one cover the page indicator is hidden.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_indicator_book_set).getVisibility());
        // Before login the guest sees a free type of 2 (buy) for book 104.
        assertEquals(2, (int) coverButton(covers, 104).getTag(R.id.book_set_action_free_type));

        // The blurred cover is kept for the page and on disk.
        String url = ImageTool.getBookCoverUrl("portal_press", "salt_road", "cover.png", 3);
        final ImageView bg = (ImageView) frag("frag_home_page").getView().findViewById(R.id.iv_single_bg);
        waitUntil(() -> bg.getDrawable() != null);
        // The view and the data fragment hold the very same Bitmap object.
        assertSame(((BitmapDrawable) bg.getDrawable()).getBitmap(), act.getDataFragment().getSingleBlurBitmap(url));
        // The disk copy is stored under the MD5 of the cover URL plus ".blur".
        assertNotNull(MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url) + ".blur"));
        // Without it in memory the page takes it from the disk, with no download.
        act.getDataFragment().setSingleBlurBitmap(null, null);
        bg.setImageDrawable(null);
        server.stop();
        BroadcastTool.sendLocalBroadcast(new Intent("action_get_book_set_data"));
        waitUntil(() -> bg.getDrawable() != null && act.getDataFragment().getSingleBlurBitmap(url) != null);
        // The server is started again because the login below needs it.
        server.start();

        // Member 102 owns the book: once logged in, the page knows it is paid and downloads it.
        act.thirdLogin();
        idle();
        click(frag("frag_tag_third_login").getView().findViewById(R.id.btn_third_party_login_vvp));
        ((TextView) frag("frag_tag_login").getView().findViewById(R.id.et_login_account)).setText("13800000002");
        ((TextView) frag("frag_tag_login").getView().findViewById(R.id.et_login_password)).setText("654321");
        click(frag("frag_tag_login").getView().findViewById(R.id.btn_login_login));
        // Waits until the first element of the download status for book 104 reaches 3.
        waitUntil(() -> ViewerDAO.getInstance().getDownloadStatus(104)[0] == 3);
        // The row is fetched afresh, and the same cover now shows free type 0 (read).
        assertEquals(0, (int) coverButton((ViewGroup) row(0).itemView.findViewById(R.id.vp_book_set_big_cover), 104)
                .getTag(R.id.book_set_action_free_type));
    }

    /** Free type of the action button (0 read, 1 log in, 2 buy) by charge, paid state and member type. */
    @Test
    public void actionButtonFollowsChargeAndPaidState() throws Exception {
        server = new StubServer().start();
        // A fresh Member is set so each case can set its type.
        MyApplication.instance.member = new Member();
        // Each case holds charge, payed, member type and expected free type. For example {2, 1, 2,
        // 1} is charge 2, payed 1, member type 2 and expects 1, the log in button.
        int[][] cases = {{1, 1, 2, 0}, {2, 1, 2, 1}, {2, 1, 1, 0}, {2, 2, 2, 0}, {3, 1, 1, 2}, {3, 4, 1, 2}, {3, 2, 2, 0}};
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        for (int[] c : cases) {
            Book b = new Book();
            b.id = 104;
            b.charge = c[0];
            b.payed = c[1];
            b.cover = "cover.png";
            MyApplication.instance.member.type = c[2];
            ArrayList<Book> books = new ArrayList<>();
            books.add(b);
            // instantiateItem adds the page to this plain FrameLayout, so coverButton can find it
            // among its children without a ViewPager.
            FrameLayout pager = new FrameLayout(a);
            new AdapterBigCover(a, 100, 133, books, null).instantiateItem(pager, 0);
            assertEquals(c[3], (int) coverButton(pager, 104).getTag(R.id.book_set_action_free_type));
        }
    }

    /** The landscape banner's blur is made small in the background and handed back with its page. */
    @Test
    public void blurTaskHandsBackASmallBlurWithItsPage() throws Exception {
        server = new StubServer().start();
        // A final array carries the three callback values out of the lambda, because the lambda
        // cannot assign to local variables.
        final Object[] got = new Object[3];
        new BlurBitmapTask(3, "u", (position, url, blur) -> {
            got[0] = position;
            got[1] = url;
            got[2] = blur;
        }).executeOnExecutor(MyApplication.instance.executorService, 10, 2, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // The task runs on the app's executor service, so the test waits until the blur has been
        // handed back.
        waitUntil(() -> got[2] != null);
        assertEquals(3, got[0]);
        assertEquals("u", got[1]);
        // The 40 by 20 source comes back 20 pixels wide, half its width, with the position 3 and
        // URL "u" passed through unchanged.
        assertEquals(20, ((Bitmap) got[2]).getWidth());
    }
}

/*
 * Robolectric tests of the store's recommend tab and the pages it opens. Each test starts from a
 * StoreFlow, which supplies the activity, the server and helpers such as login and frag. openStore
 * makes the kind 0 and 6 requests due, opens the store and waits for the five recommend rows.
 * Tests tap rows, banners and buttons through click and read the page on top of the tab's
 * fragStack through top. They follow data from the server's JSON into the stored channels and
 * books, onto the screens, and through collecting, buying, paging, searching and logging in.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.StoreFlow;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.UITool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's recommend tab and the pages over it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StoreTest {
    /**
     * Holds the server and the store activity; tearDown stops the server.
     */
    private StoreFlow flow;
    private RecommendFragment rec;
    private RecyclerView rv;

    @Before
    public void openStore() throws Exception {
        // The recommendation and the keywords are due, whatever an earlier test left.
        BookStoreAndSetDAO.getInstance().setApiRequestTime(0, 0);
        BookStoreAndSetDAO.getInstance().setApiRequestTime(6, 0);
        flow = new StoreFlow();
        PrimaryPager pager = flow.store.findViewById(R.id.pager_primary_fragment);
        // The recommend fragment is page 0 of the pager.
        rec = (RecommendFragment) pager.getAdapter().instantiateItem(pager, 0);
        rv = (RecyclerView) ((PullRefreshRecyclerView) rec.getView().findViewById(R.id.ptr_recommend)).getRefreshView();
        // Waits for five rows and a laid-out fifth row; the class's tall screen lets every row lay
        // out.
        waitUntil(() -> rv.getAdapter().getItemCount() == 5 && rv.findViewHolderForAdapterPosition(4) != null);
    }

    @After
    public void tearDown() {
        flow.server.stop();
    }

    private View row(int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Zeroes UITool.lastClickTime, taps, and idles so the tap's effects are in place before the
     * next check.
     */
    private static void click(View v) {
        UITool.lastClickTime = 0;
        v.performClick();
        idle();
    }

    /** The top page of the recommend tab, once it has shown what it waits for. */
    private Fragment top() {
        // Runs pending transactions so a page just opened can be found by its tag. fragStack must
        // not be empty.
        rec.getChildFragmentManager().executePendingTransactions();
        return rec.getChildFragmentManager().findFragmentByTag(rec.fragStack.get(rec.fragStack.size() - 1));
    }

    private TextView text(Fragment f, int id) {
        return (TextView) f.getView().findViewById(id);
    }

    private RecyclerView list(Fragment f, int id) {
        return (RecyclerView) f.getView().findViewById(id);
    }

    /**
     * Sends one touch event per y value, at x 100 and 20 ms apart. The first event is ACTION_DOWN,
     * the last ACTION_UP, and any in between ACTION_MOVE; a single value sends only DOWN. For
     * example, drag(ptr, 10, 60, 200, 400, 400) sends DOWN at 10, MOVE at 60, 200 and 400, then UP
     * at 400.
     */
    private static void drag(View v, float... ys) {
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 100, ys[i], 0));
        }
        idle();
    }

    @Test
    public void recommendTabShowsStoredChannelsBannersAndRefreshesOnPull() throws Exception {
        ArrayList<Channel> channels = BookStoreAndSetDAO.getInstance().getChannelData(1);
        assertEquals("Featured", channels.get(0).name);
        // The stored channels' types, in order, as parsed from the server's store JSON.
        assertEquals(Arrays.asList(1, 2, 3, 4, 4), Arrays.asList(channels.get(0).type, channels.get(1).type,
                channels.get(2).type, channels.get(3).type, channels.get(4).type));
        assertEquals(3, channels.get(0).seriesChannelCovers.size());
        // The fourth channel's first series holds eight books, and the slider below starts with
        // the first of them.
        assertEquals(8, channels.get(3).seriesList.get(0).mBooks.size());
        View slider = ((RecyclerView) row(3).findViewById(R.id.rv_discover_pop_slider)).getChildAt(0);
        assertEquals("Small Machines", ((TextView) slider.findViewById(R.id.tv_slider_book_name)).getText().toString());

        // The large banner starts on its third series, the link banner: a tap opens its url.
        BigBannerViewPager banner = (BigBannerViewPager) row(0).findViewById(R.id.vp_book_set_big_banner);
        View shown = null;
        // Checks every page the banner has created, not only the visible one, and keeps the last
        // whose Series tag has type 11.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View iv = banner.getChildAt(i).findViewById(R.id.iv_big_banner);
            if (((Series) iv.getTag(R.id.book_set_goods_obj)).type == 11) shown = iv;
        }
        click(shown);
        // The tap is expected to start an ACTION_VIEW intent, not to open a page in the tab.
        Intent open = shadowOf(flow.store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://api.portal.example/share/spring.html", open.getDataString());

        // Pull to refresh fetches again whatever the interval: the renamed channel shows.
        flow.server.data.getJSONObject("store").getJSONArray("channels").getJSONObject(0).put("name", "Top Picks");
        final PullRefreshRecyclerView ptr = (PullRefreshRecyclerView) rec.getView().findViewById(R.id.ptr_recommend);
        // The drag goes from 10 down to 400 and releases, so the list is still pulled down when
        // the gesture ends.
        drag(ptr, 10, 60, 200, 400, 400);
        assertTrue(ptr.getRefreshView().getTranslationY() > 0);
        // The list comes back to rest once the refresh ends, and only then is the stored name
        // checked.
        waitUntil(() -> ptr.getRefreshView().getTranslationY() == 0);
        assertEquals("Top Picks", BookStoreAndSetDAO.getInstance().getChannelData(1).get(0).name);
    }

    @Test
    public void bookDetailShowsTheBookAddsItToTheShelfAndBuysIt() throws Exception {
        // "New This Month" slider, first book: Small Machines, paid (charge 3).
        click(((RecyclerView) row(3).findViewById(R.id.rv_discover_pop_slider)).getChildAt(0));
        // The wait needs sv_book_detail shown as well as the fragment type, so the checks do not
        // read a page that is still loading.
        waitUntil(() -> top() instanceof BookDetailFragment && top().getView().findViewById(R.id.sv_book_detail).isShown());
        Fragment detail = top();
        // Opening a page locks the outer pager.
        assertFalse(((PrimaryPager) flow.store.findViewById(R.id.pager_primary_fragment)).isCanScroll);
        assertEquals("Small Machines", text(detail, R.id.tv_book_detail_name).getText().toString());
        // A paid book not yet bought shows the buy action.
        assertEquals(flow.store.getString(R.string.book_detail_buy), text(detail, R.id.tv_book_detail_action).getText().toString());
        ViewGroup tags = (ViewGroup) detail.getView().findViewById(R.id.fl_book_detail_mark);
        assertEquals("engineering", ((TextView) tags.getChildAt(1)).getText().toString());
        // Opening the detail has stored book 115 locally.
        assertNotNull(BookStoreAndSetDAO.getInstance().getBookById(115));

        int member = MyApplication.instance.member.id;
        click(text(detail, R.id.tv_book_detail_add_col));
        // Collecting finishes asynchronously, so the wait is for status 1 on book 115, type 1, and
        // for the button's new text.
        waitUntil(() -> BookStoreAndSetDAO.getInstance().getItemCollStatus(115, 1, member) == 1
                && text(detail, R.id.tv_book_detail_add_col).getText().toString().equals(flow.store.getString(R.string.has_add_collection)));

        click(text(detail, R.id.tv_book_detail_action));
        // The buy action opens the pay fragment, found through flow.frag.
        waitUntil(() -> flow.frag("frag_tag_pay") != null);

        // Back pops the page and lets the pager swipe again.
        click(detail.getView().findViewById(R.id.btn_book_detail_return));
        // Pending transactions run so the back stack count shows the pop.
        rec.getChildFragmentManager().executePendingTransactions();
        assertEquals(0, rec.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(((PrimaryPager) flow.store.findViewById(R.id.pager_primary_fragment)).isCanScroll);
    }

    @Test
    public void seriesDetailShowsSeriesAndBooksCollectsAndOpensABook() throws Exception {
        // "Editors' Picks", left banner: Field Guides (on sale, two books).
        click(row(1).findViewById(R.id.iv_barnner_normal_left));
        // Three rows are expected: the series head, then its two books.
        waitUntil(() -> top() instanceof SeriesDetailFragment && list(top(), R.id.rv_series_detail).getAdapter().getItemCount() == 3);
        final Fragment series = top();
        RecyclerView list = list(series, R.id.rv_series_detail);
        idle();
        View head = list.findViewHolderForAdapterPosition(0).itemView;
        // The series is on sale, so the head's price slot shows the buy text.
        assertEquals(flow.store.getString(R.string.book_detail_buy), ((TextView) head.findViewById(R.id.tv_series_free)).getText().toString());
        assertEquals("Field Guides", text(series, R.id.tv_series_detail_title).getText().toString());

        int member = MyApplication.instance.member.id;
        click(head.findViewById(R.id.tv_series_add_col));
        // The series is collected as id 4, type 2.
        waitUntil(() -> BookStoreAndSetDAO.getInstance().getItemCollStatus(4, 2, member) == 1);

        // Row 2 is the series' second book.
        click(list.findViewHolderForAdapterPosition(2).itemView);
        waitUntil(() -> top() instanceof BookDetailFragment && top().getView().findViewById(R.id.sv_book_detail).isShown());
        assertEquals("Mountain Flora", text(top(), R.id.tv_book_detail_name).getText().toString());
        // The series page and the book page are both on the stack.
        assertEquals(2, rec.fragStack.size());
    }

    @Test
    public void moreListShowsTheSeriesBooksAPageAtATimeAndACategory() throws Exception {
        click(row(3).findViewById(R.id.tv_slider_more));
        // The first page of the more list has at least six items.
        waitUntil(() -> top() instanceof MoreFragment && list(top(), R.id.rv_more).getAdapter().getItemCount() >= 6);
        RecyclerView list = list(top(), R.id.rv_more);
        assertEquals("New This Month", text(top(), R.id.tv_more_title).getText().toString());
        // Scrolling toward the end loads the next page, bringing the total to 8, the eight books
        // of the channel's series.
        list.scrollToPosition(5);
        waitUntil(() -> list.getAdapter().getItemCount() == 8);

        // Opens a category More page directly, which lists five books under Science.
        rec.onOpenMore(3, "", 2, "Science");
        waitUntil(() -> top() instanceof MoreFragment && list(top(), R.id.rv_more).getAdapter().getItemCount() == 5);
        click(list(top(), R.id.rv_more).findViewHolderForAdapterPosition(0).itemView);
        waitUntil(() -> top() instanceof BookDetailFragment && top().getView().findViewById(R.id.sv_book_detail).isShown());
        assertEquals("Birds of the Wetlands", text(top(), R.id.tv_book_detail_name).getText().toString());
        // This book shows the read action, not buy.
        assertEquals(flow.store.getString(R.string.read), text(top(), R.id.tv_book_detail_action).getText().toString());
    }

    @Test
    public void searchShowsKeywordsAndHistoryFindsBooksAndSaysWhenNoneMatch() throws Exception {
        click(rec.getView().findViewById(R.id.btn_rec_search));
        // Six keywords are expected before any search.
        waitUntil(() -> top() instanceof SearchFragment && list(top(), R.id.rv_search_keyword).getAdapter().getItemCount() == 6);
        final SearchFragment search = (SearchFragment) top();
        ((TextView) search.getView().findViewById(R.id.et_search)).setText("  lin yu ");
        // The query typed with spaces around it is saved trimmed, as lin yu.
        click(search.getView().findViewById(R.id.btn_search_go));
        waitUntil(() -> list(search, R.id.rv_search_result).getAdapter().getItemCount() == 2
                && list(search, R.id.rv_search_record).getAdapter().getItemCount() > 0);
        assertEquals("lin yu", BookStoreAndSetDAO.getInstance().getSearchRecord().get(0));

        // search() runs a query without going through the input box and button.
        search.search("zzz");
        waitUntil(() -> text(search, R.id.tv_search_state).getText().toString().equals(
                flow.store.getString(R.string.store_search_no_result, "zzz")));
        // The no-result text names the query, and the result list is emptied.
        assertEquals(0, list(search, R.id.rv_search_result).getAdapter().getItemCount());

        // A keyword searches at once; a result opens its detail.
        click(list(search, R.id.rv_search_keyword).findViewHolderForAdapterPosition(4).itemView);
        // The keyword at position 4 finds two books.
        waitUntil(() -> list(search, R.id.rv_search_result).getAdapter().getItemCount() == 2);
        click(list(search, R.id.rv_search_result).findViewHolderForAdapterPosition(0).itemView);
        waitUntil(() -> top() instanceof BookDetailFragment && top().getView().findViewById(R.id.sv_book_detail).isShown());
        assertEquals("The Bridge Builders", text(top(), R.id.tv_book_detail_name).getText().toString());
        // A guest logs in to read this member book; a member reads it, and reads a paid book it bought.
        assertEquals(flow.store.getString(R.string.book_detail_login), text(top(), R.id.tv_book_detail_action).getText().toString());
        // Logging in changes the action on the open detail page without reopening it.
        flow.login("13800000002", "654321");
        waitUntil(() -> text(top(), R.id.tv_book_detail_action).getText().toString().equals(flow.store.getString(R.string.read)));
        // A new search from the same search page opens The Salt Road over the stack.
        search.search("salt");
        waitUntil(() -> list(search, R.id.rv_search_result).getAdapter().getItemCount() == 1);
        click(list(search, R.id.rv_search_result).findViewHolderForAdapterPosition(0).itemView);
        waitUntil(() -> top() instanceof BookDetailFragment && "The Salt Road".equals(text(top(), R.id.tv_book_detail_name).getText().toString())
                && text(top(), R.id.tv_book_detail_action).getText().toString().equals(flow.store.getString(R.string.read)));
    }
}

/*
 * Robolectric tests of the store's Discover tab. Each test starts from a fresh BookStoreActivity,
 * with a StubServer serving rank lists and categories. openDiscover opens the tab and waits for
 * the three rank rows. The tests read rows through list, text and top, and tap through click so
 * each tap's effects have run before the next check. They cover rank and category content, pages
 * opened on the tab's own fragment stack, which broadcast flag each list answers, the fetch
 * interval versus a pull, and how back and the tab button unwind the stack while pager swiping is
 * locked and freed.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.start;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store's Discover tab (popular lists, categories) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DiscoverTest {
    private StubServer server;
    private ActivityController<BookStoreActivity> controller;
    /**
     * Kept to read isCanScroll: it is expected false while a page sits over the tab and true once
     * the stack is empty.
     */
    private PrimaryPager pager;
    /**
     * The Discover fragment at pager page 1. Its fragStack holds the tags of pages opened over it.
     */
    private DiscoverFragment dis;
    /**
     * The rank list, reused by several tests.
     */
    private RecyclerView pop;

    /** The store from the start, on the Discover tab, once the rank lists show. */
    @Before
    public void openDiscover() throws Exception {
        server = new StubServer().start();
        controller = Robolectric.buildActivity(BookStoreActivity.class, start()).setup();
        pager = (PrimaryPager) controller.get().findViewById(R.id.pager_primary_fragment);
        // Takes the page-1 fragment from the pager's adapter, not from the view tree.
        dis = (DiscoverFragment) pager.getAdapter().instantiateItem(pager, 1);
        click(controller.get().findViewById(R.id.btn_discover));
        pop = list(R.id.ptr_discover_pop);
        // Rows not laid out have no view holder, so the class's 1600dp-tall screen keeps all three
        // on screen for this check.
        waitUntil(() -> pop.getAdapter().getItemCount() == 3 && pop.findViewHolderForAdapterPosition(2) != null);
    }

    @After
    public void tearDown() {
        // The activity runs through its lifecycle to destroy before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    private RecyclerView list(int ptrId) {
        // The pull-to-refresh wrapper holds the RecyclerView itself, reached through
        // getRefreshView.
        return (RecyclerView) ((PullRefreshRecyclerView) dis.getView().findViewById(ptrId)).getRefreshView();
    }

    /**
     * Zeroes UITool.lastClickTime, taps, then idles so the tap's work has run before the caller
     * checks anything.
     */
    private static void click(View v) {
        UITool.lastClickTime = 0;
        v.performClick();
        idle();
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The page on top of the tab's own stack. */
    private Fragment top() {
        // Runs pending transactions so a page just opened can be found by its tag. fragStack must
        // hold at least one tag.
        dis.getChildFragmentManager().executePendingTransactions();
        return dis.getChildFragmentManager().findFragmentByTag(dis.fragStack.get(dis.fragStack.size() - 1));
    }

    @Test
    public void popularListsShowTheRankChannelsAndOpenTheirBooks() throws Exception {
        assertEquals("Best Sellers", text(pop, 0, R.id.tv_slider_title));
        assertEquals("Most Read", text(pop, 1, R.id.tv_slider_title));
        assertEquals(8, ((RecyclerView) pop.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rv_discover_pop_slider))
                .getAdapter().getItemCount());
        // Opens the first book of the Best Sellers slider.
        click(((RecyclerView) pop.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rv_discover_pop_slider)).getChildAt(0));
        waitUntil(() -> top() instanceof BookDetailFragment && top().getView().findViewById(R.id.sv_book_detail).isShown());
        assertEquals("The Salt Road", ((TextView) top().getView().findViewById(R.id.tv_book_detail_name)).getText().toString());
        // A page over the tab locks the outer pager's swiping.
        assertFalse(pager.isCanScroll);

        // Back closes the detail and lets the pager swipe again.
        controller.get().onBackPressed();
        idle();
        assertTrue(dis.fragStack.isEmpty());
        assertEquals(0, dis.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(pager.isCanScroll);
    }

    @Test
    public void categoriesShowTheTreeAndOpenACategorysBooks() throws Exception {
        // The category list is shown by this tap, then waited on.
        click(dis.getView().findViewById(R.id.tv_dis_category));
        final RecyclerView cat = list(R.id.discover_category_ptr);
        waitUntil(() -> cat.getAdapter().getItemCount() == 3 && cat.findViewHolderForAdapterPosition(2) != null);
        assertEquals("History", text(cat, 1, R.id.tv_discover_category_title));
        // Row 1 reports 5, the same count of books the More page lists for History below.
        assertEquals("5", text(cat, 1, R.id.tv_discover_category_count));
        // The stored tree holds the children: History's second child reports openCount 2.
        Category history = BookStoreAndSetDAO.getInstance().getCategories().get(1);
        assertEquals("Modern history", history.childList.get(1).name);
        assertEquals(2, history.childList.get(1).openCount);

        // Tapping the count opens History's books in a MoreFragment.
        click(cat.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_discover_category_count));
        waitUntil(() -> top() instanceof MoreFragment
                && ((RecyclerView) top().getView().findViewById(R.id.rv_more)).getAdapter().getItemCount() == 5);
        assertEquals("History", ((TextView) top().getView().findViewById(R.id.tv_more_title)).getText().toString());
    }

    /** Each list takes its worker's broadcasts by flag: 31 the ranks, 30 the categories. */
    @Test
    public void listsReloadOnlyOnTheirOwnWorkerFlag() throws Exception {
        final List<String> got = new ArrayList<>();
        // Both fail actions are caught so the flag each parser attaches can be read.
        IntentFilter filter = new IntentFilter("action_worker_dis_rank_fail");
        filter.addAction("action_worker_dis_index_fail");
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction() + ":" + intent.getIntExtra("key_worker_flag", -1));
            }
        }, filter);
        // A status of 0 makes each parser report failure, ranks with flag 31 and categories with
        // flag 30.
        DiscoverWorker.parseRankData("{\"status\":0}");
        DiscoverWorker.parseCategory("{\"status\":0}");
        waitUntil(() -> got.size() == 2);
        assertTrue(got.contains("action_worker_dis_rank_fail:31"));
        assertTrue(got.contains("action_worker_dis_index_fail:30"));

        // Cuts the stored rank channels to the first one, so a reload shows as a drop from 3 rows
        // to 1.
        BookStoreAndSetDAO.getInstance().saveChannelData(2, new ArrayList<>(BookStoreAndSetDAO.getInstance().getChannelData(2).subList(0, 1)));
        // A rank success carrying the category flag 30 must be ignored.
        Intent other = new Intent("action_worker_dis_rank_success").putExtra("key_worker_flag", 30);
        BroadcastTool.sendLocalBroadcast(other);
        // An ignored broadcast changes nothing, so there is nothing to poll for: a fixed wait and
        // idle give the receiver its chance before the count is checked.
        Thread.sleep(300);
        idle();
        assertEquals(3, pop.getAdapter().getItemCount());
        // The matching flag 31 reloads from the trimmed stored data.
        BroadcastTool.sendLocalBroadcast(new Intent("action_worker_dis_rank_success").putExtra("key_worker_flag", 31));
        waitUntil(() -> pop.getAdapter().getItemCount() == 1);
    }

    /** Selecting the tab again within the hour asks nothing; a pull asks the server at once. */
    @Test
    public void ranksAreNotFetchedAgainWithinTheIntervalButOnAPull() throws Exception {
        // The server's first channel is renamed, so any fetch would show up in the stored data.
        server.data.getJSONObject("discover").getJSONArray("channels").getJSONObject(0).put("name", "Top Sellers");
        // Selecting the tab again within the interval must not fetch; a fixed wait covers the
        // fetch that should not come.
        dis.onDiscoverPageSelected();
        Thread.sleep(300);
        idle();
        assertEquals("Best Sellers", BookStoreAndSetDAO.getInstance().getChannelData(2).get(0).name);

        ((DiscoverFragmentPop) dis.getChildFragmentManager().findFragmentByTag("frag_discover_pop")).onRefresh();
        // The pull's onRefresh skips the interval check, and the new name reaches the first row.
        waitUntil(() -> "Top Sellers".equals(text(pop, 0, R.id.tv_slider_title)));
    }

    /** Back pops the tab's pages one at a time; the tab's button pops them all. */
    @Test
    public void innerBackStackPopsOneAtATimeAndTheTabButtonPopsAll() throws Exception {
        // Two pages are stacked: a More page for History, then search over it.
        dis.onOpenMore(2, "", 2, "History");
        dis.onOpenSearch(null);
        idle();
        assertEquals(2, dis.getChildFragmentManager().getBackStackEntryCount());
        // popDisFrag returns false when it popped a page, and true, as at the end, when nothing
        // was left to pop.
        assertFalse(dis.popDisFrag());
        dis.getChildFragmentManager().executePendingTransactions();
        assertEquals(1, dis.fragStack.size());
        assertTrue(top() instanceof MoreFragment);
        // One page remains, so swiping stays locked.
        assertFalse(pager.isCanScroll);

        // The tab button clears the whole stack in one tap.
        click(controller.get().findViewById(R.id.btn_discover));
        assertEquals(0, dis.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(dis.fragStack.isEmpty());
        assertTrue(pager.isCanScroll);
        assertTrue(dis.popDisFrag());
    }
}

/*
 * Covers the first start, a restart from stored data, a failed first start, the store's bottom bar
 * and pager, back-key handling, recreation, and the request interval. openStore starts the server
 * and follows the welcome screen into BookStoreActivity. The offline cases stop the server and
 * point http.proxyHost and http.proxyPort at its now-closed port, so requests that honour those
 * properties fail to connect. tearDown clears stub.appType and stops any server that was started.
 */
package com.bravano.vvportal.controller.activity.parent;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.customview.BookStoreBottomBar;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.start;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start and the store's main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Stays null in tests that never start a server, hence the check in tearDown.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // A JVM-wide system property, cleared so the value set by one test does not reach later
        // ones.
        System.clearProperty("stub.appType");
        if (server != null) server.stop();
    }

    private ActivityController<BookStoreActivity> openStore() throws Exception {
        server = new StubServer().start();
        Intent intent = start();
        // With the default server data the start leads to the store. The appType 2 test expects
        // BookSetActivity instead.
        assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BookStoreActivity> c = Robolectric.buildActivity(BookStoreActivity.class, intent).setup();
        // Runs work posted during setup before the tests look at the screen.
        idle();
        return c;
    }

    private static PrimaryPager pager(Activity a) {
        return a.findViewById(R.id.pager_primary_fragment);
    }

    @Test
    public void startGetsTokensSettingsAndGuestThenOpensStoreWithFourPages() throws Exception {
        BookStoreActivity store = openStore().get();
        MyApplication app = MyApplication.instance;
        // The server data is fresh for each test, so devices[0] is the device this start
        // registered.
        JSONObject device = server.data.getJSONObject("start").getJSONArray("devices").getJSONObject(0);
        assertEquals(device.getString("device_token"), app.appInfo.deviceToken);
        assertEquals(device.getJSONArray("app_tokens").getString(0), app.appInfo.appToken);
        // Settings come from the server's start data: app type 3 and the share URL. The member is
        // the guest the server created, with type 2 and id 9001.
        assertEquals(3, app.appInfo.appType);
        assertEquals("Coins", app.appInfo.coinName);
        assertEquals("http://api.portal.example/share/", app.appInfo.shareUrl);
        assertEquals(2, app.member.type);
        assertEquals(9001, app.member.id);

        PrimaryPager pager = pager(store);
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] pages = {RecommendFragment.class, DiscoverFragment.class, BookshelfFragment.class, PersonalFragment.class};
        for (int i = 0; i < 4; i++) {
            // Each of the four positions must return the expected page class, already added to the
            // activity, so the pager creates all of its pages at setup.
            Object page = pager.getAdapter().instantiateItem(pager, i);
            assertEquals(pages[i], page.getClass());
            assertTrue(((android.app.Fragment) page).isAdded());
        }
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void appType2OpensBookSetAndALaterStartWithoutServerUsesStoredData() throws Exception {
        // Set before the server starts, so the server reports app type 2 during this start.
        System.setProperty("stub.appType", "2");
        server = new StubServer().start();
        Intent intent = start();
        assertEquals(BookSetActivity.class.getName(), intent.getComponent().getClassName());
        String appToken = MyApplication.instance.appInfo.appToken;
        int guestId = MyApplication.instance.member.id;

        // Unreachable server: the stored tokens, settings and guest are used.
        int port = server.port();
        // The port is read before the stop so that the proxy can be pointed at it afterwards.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The in-memory member and app type are cleared so the second start can only recover them
        // from storage.
        MyApplication.instance.member = null;
        MyApplication.instance.appInfo.appType = 0;
        intent = start();
        assertEquals(BookSetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(appToken, MyApplication.instance.appInfo.appToken);
        assertEquals(guestId, MyApplication.instance.member.id);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void firstStartWithoutServerShowsNetworkErrorAndCloses() throws Exception {
        server = new StubServer().start();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            // With no server on a first start, the welcome screen closes instead of starting an
            // activity, shows the network error toast, and stores no app token.
            assertEquals(null, start());
            assertEquals(MyApplication.instance.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
            assertEquals(null, BookStoreAndSetDAO.getInstance().getAppToken());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void bottomBarSwitchesPages() throws Exception {
        BookStoreActivity store = openStore().get();
        BookStoreBottomBar bar = store.findViewById(R.id.rl_bottom_bar);
        // Pairs by index: discover 1, personal 3, bookshelf 2, recommend 0. In this order every
        // tap changes the page, and the pager, bookshelfCurPage and the bar's currentBtn must all
        // agree each time.
        int[] btns = {R.id.btn_discover, R.id.btn_personal, R.id.btn_bookshelf, R.id.btn_recommend};
        int[] pages = {1, 3, 2, 0};
        for (int i = 0; i < btns.length; i++) {
            store.findViewById(btns[i]).performClick();
            idle();
            assertEquals(pages[i], pager(store).getCurrentItem());
            assertEquals(pages[i], store.bookshelfCurPage);
            assertEquals(pages[i], bar.currentBtn);
            assertTrue(store.findViewById(btns[i]).isSelected());
        }
    }

    @Test
    public void backPopsInnerPageThenAsksOnceAndQuitsOnSecondPressWithinTwoSeconds() throws Exception {
        final BookStoreActivity store = openStore().get();
        final PrimaryPager pager = pager(store);
        final RecommendFragment rec = (RecommendFragment) pager.getAdapter().instantiateItem(pager, 0);
        store.findViewById(R.id.btn_rec_search).performClick();
        // The search button pushes an inner page onto the recommend fragment's child back stack.
        waitUntil(() -> rec.getChildFragmentManager().getBackStackEntryCount() == 1);
        // The swipe rule: no swiping over an inner page of recommend or discover.
        assertFalse(pager.isCanScroll);
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0);
        // While scrolling is off, the pager refuses a down event by returning false.
        assertFalse(pager.onTouchEvent(down));
        // Leaving for the bookshelf turns swiping back on. Returning to recommend, with its inner
        // page still stacked, turns it off again.
        store.findViewById(R.id.btn_bookshelf).performClick();
        idle();
        assertTrue(pager.isCanScroll);
        store.findViewById(R.id.btn_recommend).performClick();
        idle();
        assertFalse(pager.isCanScroll);

        // The first back press only pops the inner page and shows no toast.
        store.onBackPressed();
        idle();
        assertEquals(0, rec.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(pager.isCanScroll);
        assertEquals(0, ShadowToast.shownToastCount());

        String ask = store.getString(R.string.primary_back_key);
        // With no inner page left, back shows the ask toast and keeps the activity open.
        store.onBackPressed();
        idle();
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());

        // 2100 ms passes the two-second window, so the next press counts as a first press again.
        // It shows a second toast instead of quitting.
        Thread.sleep(2100);
        store.onBackPressed();
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(store.isFinishing());

        // Pressed right after, inside the window, so the activity finishes. The check is made
        // straight away, without running the looper.
        store.onBackPressed();
        assertTrue(store.isFinishing());
    }

    @Test
    public void savedPageSurvivesRecreation() throws Exception {
        ActivityController<BookStoreActivity> c = openStore();
        c.get().findViewById(R.id.btn_bookshelf).performClick();
        idle();
        // recreate builds a new activity from the saved state, so the store is read again from the
        // controller.
        c.recreate();
        idle();
        BookStoreActivity store = c.get();
        assertEquals(2, store.bookshelfCurPage);
        assertEquals(2, pager(store).getCurrentItem());
        assertEquals(2, ((BookStoreBottomBar) store.findViewById(R.id.rl_bottom_bar)).currentBtn);
        assertNotNull(store.getDataFragment());
    }

    @Test
    public void needSendRequestIsTrueOnceAnInterval() throws Exception {
        // The state is kept per id. The first ask for id 0 is true and an immediate second ask is
        // false, while id 1 is still true.
        assertTrue(RequestWorker.needSendRequest(0));
        assertFalse(RequestWorker.needSendRequest(0));
        assertTrue(RequestWorker.needSendRequest(1));
        // The interval is 60 * 60 * 1000 = 3,600,000 ms. A stored time 5 s short of an hour ago
        // still gives false.
        BookStoreAndSetDAO.getInstance().setApiRequestTime(0, System.currentTimeMillis() - 60 * 60 * 1000 + 5000);
        assertFalse(RequestWorker.needSendRequest(0));
        // A time exactly an hour ago, plus the few milliseconds that pass before the check, gives
        // true. That call records a new time, so the next ask is false.
        BookStoreAndSetDAO.getInstance().setApiRequestTime(0, System.currentTimeMillis() - 60 * 60 * 1000);
        assertTrue(RequestWorker.needSendRequest(0));
        assertFalse(RequestWorker.needSendRequest(0));
    }
}

/*
 * Shows the book store's recommendation page as a pull-to-refresh RecyclerView, with a child
 * fragment container onto which search, book detail, "more" and series pages are pushed. Server
 * requests run on the application's executor and are tagged so they can be cancelled. List data
 * arrives indirectly: the fragment broadcasts "action_get_rec_data", and when
 * "action_return_rec_data" comes back it reads the channels from the activity's data fragment and
 * rebinds the adapter. fragStack mirrors the tags of pushed child pages and survives recreation in
 * the saved bundle, while pager swiping is turned off whenever a child page is opened. The last
 * visible row and each row's inner pager page are tracked so the list can be put back where it
 * was.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.RecommendAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSmallHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.RecommendWorker;

import java.util.ArrayList;

/**
 * The fragment passes itself as every listener to the adapter and to FragmentWorker, so clicks
 * from rows, banners and child pages all come back through the methods below.
 */
public class RecommendFragment extends VVPBaseFragment implements OnRecommendPageSelectedListener, RefreshLayout.OnRefreshListener, View.OnClickListener, OnBookItemClickListener, OnSliderBtnMoreClickListener, BannerNormalHolder.OnBannerNormalClickListener, BannerSmallHolder.OnBannerSmallClickListener, OnOpenBookDetailListener, OnOpenSearchListener, OnOpenMoreListener, OnFragReturnClickListener, OnGetBookDetailDataListener, BookSetChannelClickListener, BookSetChannelPageChangeListener {

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    /**
     * Bundle key under which fragStack is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CHILD_FRAG_LIST = "child_frag_list";
    /**
     * Passed as the back stack name argument to every FragmentWorker add call in this class.
     */
    private static final String BACK_STACK = null;

    private View rlTitle;
    private ImageView btnSearch;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private LinearLayoutManager linearLayoutManager;
    private RecommendAdapter adapter;

    private RecReceiver mReceiver;
    private BookStoreActivity mActivity;
    /**
     * Tags of the pushed child fragments in push order, so the last element is the topmost page;
     * addToStack appends and popStack removes from the end.
     */
    public ArrayList<String> fragStack;

    /**
     * Maps an adapter holder position to the page its inner pager shows; the same instance is
     * handed to the adapter, so updates in onPageSelected are visible to it without copying.
     */
    private SparseIntArray pagePositionArray;
    /**
     * Last visible adapter position, updated on every scroll and used by refreshRVData to scroll
     * back after a rebind; reset to 0 when fresh server data arrives.
     */
    private int rvLastPosition;
    /**
     * Unique per instance because of the timestamp suffix, so onDestroy cancels only the requests
     * this fragment queued.
     */
    private String volleyTag;

    @Override
    public void onDestroy() {
        // Pending requests and the receiver are released here rather than in onDestroyView,
        // because both were set up in onCreate and span the whole fragment lifetime.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        if (adapter != null) {
            adapter.releaseBigBannerData();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a BookStoreActivity; any other host throws ClassCastException here.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From now on the activity calls onRecommendPageSelected when this page becomes current.
        mActivity.setOnRecommendPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        volleyTag = "frag_recommend" + System.currentTimeMillis();

        if (savedInstanceState != null) {
            fragStack = savedInstanceState.getStringArrayList(KEY_CHILD_FRAG_LIST);
        } else {
            fragStack = new ArrayList<>();
        }

        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CHILD_FRAG_LIST, fragStack);
        // The position array is kept by the activity's data fragment instead of the bundle;
        // restoreData reads it back from there.
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    private void restoreData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
        }

        // Must run before setViews, because the adapter is constructed with this array and a null
        // value is replaced by an empty one here.
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();

        if (pagePositionArray == null) {
            pagePositionArray = new SparseIntArray();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        // On a fresh creation the list starts at the top; after recreation the position restored
        // from the bundle is kept.
        if (savedInstanceState == null) {
            rvLastPosition = 0;
        }

        // Asks for the cached channels without reading the database, and asks for a scroll to
        // rvLastPosition once the reply arrives.
        getRecDataFromFragment(false, true);

        // Gives FragmentWorker the saved state, the child manager and fragStack so the child pages
        // can be handled after recreation, with this fragment as every listener.
        FragmentWorker.checkFrag(savedInstanceState, getChildFragmentManager(), fragStack, this, this, this, this, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter's gallery runs only while the fragment is started and is stopped again in
        // onStop.
        if (adapter != null)
            adapter.startGallery();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopGallery();
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_recommend);
        // The RecyclerView is the refresh view wrapped by the pull-to-refresh layout, not a
        // separate view in the layout.
        rv = (RecyclerView) ptr.getRefreshView();

        btnSearch = view.findViewById(R.id.btn_rec_search);

        rlTitle = view.findViewById(R.id.rl_rec_title);
    }

    private void setViews() {

        UITool.setSearchImage(btnSearch);

        // RecyclerView 优化设置
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);

        adapter = new RecommendAdapter(mActivity, ptr, pagePositionArray, this, this, this, this, this, this);
        rv.setAdapter(adapter);

        setListeners();
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
        btnSearch.setOnClickListener(this);

        // Returning true consumes every touch on the title bar, so none pass through to the views
        // beneath it.
        rlTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Records the last visible row on each scroll, so a later rebind with
                    // scroll=true returns to it.
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });

        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
    }

    @Override
    public void onRecommendPageSelected() {
        // Page selection fetches from the server only if needSendRequest allows it, and
        // independently reloads database-backed data without moving the list.
        getRecDataFromServer(true);
        getRecDataFromFragment(true, false);
    }

    /**
     * With whetherCheck true the request is sent only when needSendRequest approves; with false,
     * as from pull-to-refresh, it is always sent. Without a network nothing is queued and the
     * failure path runs at once.
     */
    private void getRecDataFromServer(final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {

            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Both branches send the same page request with the same callback; they
                        // differ only in the needSendRequest gate.
                        if (whetherCheck) {
                            if (RequestWorker.needSendRequest(Const.API_ID_GET_REC_DATA)) {
                                RequestWorker.getPageData(volleyTag, Const.CHANNEL_LOCATION_RECOMMEND, new VVPRequestCallback() {
                                    @Override
                                    public void onResponse(String response) {
                                        RecommendWorker.getInstance().parseRecData(response);
                                    }

                                    @Override
                                    public void onError() {
                                        getDataFromServerFail();
                                    }
                                });
                            }
                        } else {
                            RequestWorker.getPageData(volleyTag, Const.CHANNEL_LOCATION_RECOMMEND, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    RecommendWorker.getInstance().parseRecData(response);
                                }

                                @Override
                                public void onError() {
                                    getDataFromServerFail();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while building or queueing the request is treated like a
                        // failed response, then logged.
                        getDataFromServerFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            getDataFromServerFail();
        }
    }

    /**
     * The reply is handled in RecReceiver under "action_return_rec_data", where the scroll extra
     * is read back from the reply intent.
     */
    public void getRecDataFromFragment(boolean whetherGetDbData, boolean scroll) {
        Intent i = new Intent("action_get_rec_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    /**
     * Covers data replies, worker results, login state changes and item updates; every action is
     * dispatched in RecReceiver.onReceive.
     */
    private void initReceiver() {
        mReceiver = new RecReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_return_rec_data");
        mFilter.addAction("action_worker_rec_success");
        mFilter.addAction("action_worker_rec_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // Raised for the duration of a pull refresh and lowered in setPtrOver when data or an
        // error comes back.
        MyApplication.instance.recOrHomePageRefreshing = true;
        // False skips the needSendRequest check so a manual pull always reaches the server.
        getRecDataFromServer(false);
    }

    /**
     * Shows the network error toast and ends the refresh exactly as a successful reply would.
     */
    private void getDataFromServerFail() {
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // Clears the global refreshing flag, stops the refresh animation if the view exists, and
        // reloads the activity's popup data from the database.
        MyApplication.instance.recOrHomePageRefreshing = false;
        if (ptr != null)
            ptr.refreshOver();

        mActivity.refreshPopDataFromDb();
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() returns true the click is ignored.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_rec_search:
                    // A null word opens the search page without a query.
                    addSearchFragment(null);
                    break;
            }
        }
    }

    private void addSearchFragment(String word) {
        // Each add pushes the returned tag onto fragStack and disables pager swiping; popRecFrag
        // and popToRec turn it back on.
        String tag = FragmentWorker.addSearchFrag(getChildFragmentManager(), word, BACK_STACK, R.id.frag_container_rec, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addBookDetailFragment(int bookId, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        String tag = FragmentWorker.addBookDetailFragment(getChildFragmentManager(), bookId, bookCompanyId, bookCompanyIdentifier, bookIdentifier, BACK_STACK, R.id.frag_container_rec, this, this, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addMoreFragment(int id, String identifier, int type, String title) {
        String tag = FragmentWorker.addMoreFragment(getChildFragmentManager(), id, identifier, type, title, BACK_STACK, R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addSeriesFrag(Series series) {
        String tag = FragmentWorker.addSeriesDetailFragment(getChildFragmentManager(), series.id, series.identifier, series.name, BACK_STACK, R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addToStack(String tag) {
        fragStack.add(tag);
    }

    /**
     * Does nothing on an empty stack, so an extra pop cannot throw.
     */
    private void popStack() {
        int size = fragStack.size();
        if (size > 0) {
            fragStack.remove(size - 1);
        }
    }

    @Override
    public void onSliderItemClick(Book book) {
        // 点击了空白项 不处理
        if (book.id == -1)
            return;

        addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onSliderBtnMoreCLick(int id, String identifier, String title) {
        addMoreFragment(id, identifier, Const.MORE_TYPE_BOOK, title);
    }

    @Override
    public void onBannerNormalClick(Series series) {
        if (series != null) {
            // URL-type series open the URL in the activity; every other type opens a series page,
            // and a null series is ignored.
            if (series.type == Const.SERIES_TYPE_URL) {
                mActivity.openUrl(series.url);
            } else {
                addSeriesFrag(series);
            }
        }
    }

    @Override
    public void onBannerSmallClick(Series series) {
        if (series != null) {
            if (series.type == Const.SERIES_TYPE_URL) {
                mActivity.openUrl(series.url);
            } else {
                addSeriesFrag(series);
            }
        }
    }

    // 打开商品详情页
    @Override
    public void onOpenBookDetail(Book book) {
        // The soft keyboard is hidden before the detail page is pushed, since this callback can
        // come from a child page such as search.
        FragmentWorker.hideInput(mActivity);
        addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    // 打开搜索页
    @Override
    public void onOpenSearch(String word) {
        addSearchFragment(word);
    }

    @Override
    public void onOpenMore(int id, String identifier, int type, String title) {
        addMoreFragment(id, identifier, type, title);
    }

    @Override
    public void onReturnClick() {
        popRecFrag();
    }

    // 店面fragment回退
    public boolean popRecFrag() {
        boolean flag = false;

        FragmentManager manager = getChildFragmentManager();

        int count = manager.getBackStackEntryCount();

        if (count == 0) {
            fragStack.clear();
            flag = true;
        } else {

            if (count == 1) {
                mActivity.setPagerScroll(true);
            }

            popStack();
            FragmentWorker.returnFrag(manager, count, fragStack);

        }
        return flag;
    }

    // 返回最底层，不管多少层fragment，都去除掉，回到首页
    public void popToRec() {
        // All child pages are removed in one step, so fragStack is cleared in full instead of
        // popped entry by entry.
        FragmentWorker.popToRecDisTop(getChildFragmentManager());
        fragStack.clear();
        mActivity.setPagerScroll(true);
    }

    @Override
    public void OnGetBookDetailData() {
        // After a detail page loads its data, the list is reloaded from the database without
        // scrolling and the popup data is refreshed.
        getRecDataFromFragment(true, false);
        mActivity.refreshPopDataFromDb();
    }

    @Override
    public void onClickToPay(int itemId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover) {

    }

    @Override
    public void onClickToLogin() {

    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onOpenSeriesDetail(Series series) {
        addSeriesFrag(series);
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // For example, if the row at holder position 3 shows page 2, the array holds 3 -> 2, which
        // is also saved through the activity's data fragment in onSaveInstanceState.
        pagePositionArray.put(holderPosition, pagerPosition);
    }

    class RecReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is dispatched here only when sendLocalBroadcastDelay returns false for
            // this intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {

                String action = intent.getAction();
                switch (action) {
                    case "action_return_rec_data":
                        // The channels are not carried by the intent; they are read from the
                        // activity's data fragment.
                        ArrayList<Channel> channels = mActivity.getDataFragment().getRecData();
                        boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
                        // The refresh is ended before rebinding, so a pending pull refresh stops
                        // as soon as data returns.
                        setPtrOver();
                        refreshRVData(channels, scroll);
                        break;
                    case "action_worker_rec_success":
                        // New server data puts the list back at the top: the position is reset to
                        // 0, then a database-backed reload with scrolling is requested.
                        rvLastPosition = 0;
                        getRecDataFromFragment(true, true);
                        BroadcastTool.sendBSRefresh();
                        break;
                    case "action_worker_rec_fail":
                        getDataFromServerFail();
                        break;
                    case "action_login_success":
                        handleLoginAndLogout();
                        break;
                    case "action_logout_success":
                        handleLoginAndLogout();
                        break;
                    case "quit_viewer":
                        getRecDataFromFragment(true, false);
                        break;
                    // Both update actions fall through to the same database reload without
                    // scrolling.
                    case "update_item_success":
                    case "update_item_list_success":
                        getRecDataFromFragment(true, false);
                        break;
                }
            }
        }
    }

    private void refreshRVData(ArrayList<Channel> channels, boolean scroll) {
        adapter.refreshData(channels);
        // Scrolls only when the request asked for it, so background reloads leave the user's
        // position alone.
        if(scroll)
            rv.scrollToPosition(rvLastPosition);
    }

    private void handleLoginAndLogout() {
        // Login and logout both reload from the database and scroll to the stored position.
        getRecDataFromFragment(true, true);
    }
}

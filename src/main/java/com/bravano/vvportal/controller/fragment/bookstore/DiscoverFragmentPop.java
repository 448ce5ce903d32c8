/*
 * Shows the discover ranking channels in a pull-to-refresh list whose data lives in the host
 * activity's data fragment. Data is requested with an action_get_pop_data local broadcast; each
 * action_return_pop_data reply ends any pull indicator and refreshes the adapter from the
 * activity's channels. A pull fetches the discover page from the server on the app executor and
 * sets refreshFlag, so that when the pull ends, on success or failure, the activity also reloads
 * its recommendation data from the database. Rank broadcasts carrying FLAG_RANK choose between
 * reloading from the top and reporting a network error. Login, logout, leaving the viewer and item
 * updates reload the list as well.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverPopAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

public class DiscoverFragmentPop extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    private BookStoreActivity mActivity;
    /**
     * Built from a prefix and the creation time, so onDestroy's cancelAll reaches this fragment's
     * requests.
     */
    private String volleyTag;
    private PopReceiver mReceiver;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private DiscoverPopAdapter adapter;

    private LinearLayoutManager linearLayoutManager;

    private OnBookItemClickListener mOnBookItemClickListener;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    // 记录 rv 最后一个view的位置
    private int rvLastPosition;
    // 判断是否能刷新推荐数据的标志
    private boolean refreshFlag;

    public static DiscoverFragmentPop newInstance() {
        return new DiscoverFragmentPop();
    }

    /**
     * Listeners may arrive before the view exists; they are stored and given to the adapter in
     * setViews, or set on it at once if it already exists.
     */
    public void setClickListener(OnBookItemClickListener onBookItemClickListener, OnSliderBtnMoreClickListener onSliderBtnMoreClickListener) {
        mOnBookItemClickListener = onBookItemClickListener;
        mOnSliderBtnMoreClickListener = onSliderBtnMoreClickListener;
        if (adapter != null) {
            adapter.setClickListener(mOnBookItemClickListener, mOnSliderBtnMoreClickListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity, or this cast throws.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Receiver and requests are tied to onCreate and onDestroy, not to the view, so both are
        // released here.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_discover_pop" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_pop, container, false);
        // Restored before the first data request so it scrolls to the saved row; without saved
        // state the position is reset to 0 below.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        if (savedInstanceState == null) {
            rvLastPosition = 0;
        }
        // Get-db-data flag false and scroll true: the list shows what the activity already holds,
        // at the kept row.
        getDataFromFragment(false, true);
        return view;
    }

    // 获取传回的参数
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
        }
    }

    // get views
    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_discover_pop);
        // The refresh view of the pull layout is cast, so it must be a RecyclerView.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    // set views
    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // Empty until the first action_return_pop_data reply.
        adapter = new DiscoverPopAdapter(mActivity, null);
        adapter.setClickListener(mOnBookItemClickListener, mOnSliderBtnMoreClickListener);
        rv.setAdapter(adapter);
        // rv滚动监听
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Example: if rows 5 to 9 are on screen, 9 is kept, and a restore scrolls to
                    // bring row 9 into view.
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    // setListeners
    private void setListeners() {
        // ptr监听
        ptr.setOnRefreshListener(this);
    }

    //向Activity请求数据
    public void getDataFromFragment(boolean whetherGetDbData, boolean scroll) {
        // The reply arrives as action_return_pop_data, and the receiver takes the scroll flag from
        // that intent.
        Intent i = new Intent("action_get_pop_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    // 广播接收
    private void initReceiver() {
        mReceiver = new PopReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_return_pop_data");
        mFilter.addAction("action_worker_dis_rank_success");
        mFilter.addAction("action_worker_dis_rank_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float y) {

    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // 刷新推荐数据
        refreshFlag = true;
        // 直接跟去服务器加载数据
        getRankData(volleyTag, false);
    }

    // 获取服务器数据失败
    private void getServerDataFail() {
        // Ends the indicator first, which also runs any pending recommendation reload, then shows
        // the network error.
        setPtrOver();
        mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    //取消下拉刷新状态
    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
        // Runs once per pull: the flag is cleared straight after, so later replies only stop the
        // indicator.
        if (refreshFlag) {
            mActivity.refreshRecDataFromDb();
            refreshFlag = false;
        }
    }

    // 从服务器获取排行数据
    public void getRankData(final String tag, final boolean checkApiInterval) {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // checkApiInterval false always sends; true sends only if needSendRequest
                        // allows API_ID_GET_RANK_LIST. Every call in this class passes false.
                        if (!checkApiInterval || RequestWorker.needSendRequest(Const.API_ID_GET_RANK_LIST)) {
                            // Loads the discover-location page; the outcome is handled when a rank
                            // broadcast carrying FLAG_RANK arrives, not in this callback.
                            RequestWorker.getPageData(tag, Const.CHANNEL_LOCATION_DISCOVER, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    DiscoverWorker.parseRankData(response);
                                }

                                @Override
                                public void onError() {
                                    getServerDataFail();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        getServerDataFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            // Without network the pull ends at once with the error.
            getServerDataFail();
        }
    }

    // 从fragment拿到数据,更新列表
    public void handlePopDataFromFragment(Intent intent) {
        // Channels come from the activity's data fragment, not from the intent, which carries only
        // the scroll flag (default false).
        ArrayList<Channel> popData = mActivity.getDataFragment().getPopData();
        boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        refreshRVData(popData, scroll);
    }

    private void refreshRVData(ArrayList<Channel> channels, boolean scroll) {
        adapter.refreshData(channels);
        if (scroll) {
            rv.scrollToPosition(rvLastPosition);
        }
    }

    // 处理登入登出事件
    private void handleLoginAndLogout() {
        getDataFromFragment(true, true);
    }

    /*************
     * 广播接收类: PopReceiver
     ***************/
    class PopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            int flag;
            switch (action) {
                case "action_worker_dis_rank_success":
                    flag = intent.getIntExtra("key_worker_flag", -1);
                    if (flag == DiscoverWorker.FLAG_RANK) {
                        // New rank data: zero the position so the reload scrolls to the top. The
                        // indicator is not ended here; the reply to this reload ends it.
                        rvLastPosition = 0;
                        getDataFromFragment(true, true);
                        BroadcastTool.sendBSRefresh();
                    }
                    break;
                case "action_worker_dis_rank_fail":
                    flag = intent.getIntExtra("key_worker_flag", -1);
                    // Rank actions are shared; only results flagged FLAG_RANK are handled here.
                    if (flag == DiscoverWorker.FLAG_RANK) {
                        getServerDataFail();
                    }
                    break;


                case "action_return_pop_data":// 从Activity的DataFragment拿到数据，刷新列表
                    // Every reply ends the pull indicator, which is how a successful pull finishes
                    // and triggers the pending recommendation reload.
                    setPtrOver();
                    handlePopDataFromFragment(intent);
                    break;
                case "quit_viewer":
                    // Reloads with the DB flag but no scroll, so the list keeps its place after
                    // leaving the viewer.
                    getDataFromFragment(true, false);
                    break;
                case "action_login_success":
                    handleLoginAndLogout();
                    break;
                case "action_logout_success":
                    handleLoginAndLogout();
                    break;
                case "update_item_success":
                case "update_item_list_success":
                    // Both update actions share one reload; as with quit_viewer, the list keeps
                    // its current scroll.
                    getDataFromFragment(true, false);
                    break;

                default:
                    break;
            }
        }
    }

}

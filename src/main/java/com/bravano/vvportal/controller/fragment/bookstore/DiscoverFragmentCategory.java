/*
 * Shows the discover categories in a pull-to-refresh list whose data is held by the host
 * activity's data fragment. The list never loads data itself: it asks for category data over a
 * local broadcast, and the reply broadcast makes it read the categories from the activity and
 * refresh the adapter. A pull, or a refresh broadcast, sends a server request on the app executor.
 * DiscoverWorker parses the response, and its success or fail broadcast tagged with FLAG_CATEGORY
 * ends the refresh; on success it also reloads the list from the top. The last visible row is
 * tracked on scroll and kept across recreation.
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
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverCategoryAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

public class DiscoverFragmentCategory extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    private BookStoreActivity mActivity;
    /**
     * Built from a prefix and the creation time, so onDestroy's cancelAll reaches only requests
     * sent with this fragment's tag.
     */
    private String volleyTag;
    private CategoryReceiver mReceiver;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private DiscoverCategoryAdapter adapter;

    private LinearLayoutManager linearLayoutManager;

    private OnOpenMoreListener mOnOpenMoreListener;
    // 记录 rv 最后一个view的位置
    private int rvLastPosition;

    public static DiscoverFragmentCategory newInstance() {
        return new DiscoverFragmentCategory();
    }

    /**
     * Can be called before or after the view exists: the listener is kept and handed to the
     * adapter in setViews, or passed on at once if the adapter is already built.
     */
    public void setOnOpenMoreListener(OnOpenMoreListener onOpenMoreListener) {
        mOnOpenMoreListener = onOpenMoreListener;
        if (adapter != null) {
            adapter.setClickListener(mOnOpenMoreListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity, or this cast throws; later code uses it for the
        // data fragment, the error toast and as the list context.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Receiver and pending requests live from onCreate to onDestroy, not with the view, so
        // both are released here.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_discover_cate" + System.currentTimeMillis();
        // Registered in onCreate rather than onCreateView, so worker and login broadcasts are
        // still heard while the view is rebuilt.
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key must match the one read in restoreData.
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    // 获取传回的参数
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_category, container, false);
        // Restored before the first data request below, so that request scrolls to the saved row;
        // with no saved state the position is forced to 0.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        if(savedInstanceState == null){
            rvLastPosition = 0;
        }
        // Get-db-data flag false and scroll true: for example, after a rotation where row 12 was
        // last visible, the reply shows the held data and scrolls to row 12.
        getDataFromFragment(false,true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // get views
    private void getViews(View view) {
        ptr = view.findViewById(R.id.discover_category_ptr);
        // The pull layout wraps the list, and its refresh view is cast, so it must be a
        // RecyclerView.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // Starts with no data; rows appear only after the activity answers the data request.
        adapter = new DiscoverCategoryAdapter(mActivity, null);
        adapter.setClickListener(mOnOpenMoreListener);
        rv.setAdapter(adapter);
        // rv滚动监听
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Keeps the last visible row rather than the first, so a restore brings that
                    // row into view.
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

    //广播接收
    private void initReceiver() {
        mReceiver = new CategoryReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_return_category_data");
        mFilter.addAction("action_refresh_category_data");
        mFilter.addAction("action_worker_dis_index_success");
        mFilter.addAction("action_worker_dis_index_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    //向Activity请求数据
    public void getDataFromFragment(boolean whetherGetDbData, boolean scroll) {
        // The answer arrives as action_return_category_data, and handleDataFromFragment reads the
        // scroll flag from that returned intent.
        Intent i = new Intent("action_get_category_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    @Override
    public void onPullDown(float y) {

    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // A pull always goes to the server without an interval check; the indicator stays until a
        // fail path or a success broadcast calls setPtrOver.
        getDataFromServer(volleyTag,false);
    }

    // 获取服务器数据失败
    private void getServerDataFail() {
        // Shared end point for no network, request errors, thrown exceptions and the worker's fail
        // broadcast.
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    //取消下拉刷新状态
    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    //请求服务器数据
    private void getDataFromServer(final String tag,final boolean whetherCheck) {
        // With no network it fails at once without touching the executor.
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // whetherCheck false always sends; true sends only if
                        // RequestWorker.needSendRequest allows this API id. Every call in this
                        // class passes false.
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_CATEGORY)) {
                            RequestWorker.getCategory(tag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // The outcome is handled when an action_worker_dis_index
                                    // broadcast carrying FLAG_CATEGORY arrives, not in this
                                    // callback.
                                    DiscoverWorker.parseCategory(response);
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
            getServerDataFail();
        }
    }

    // 从fragment拿到数据,更新列表
    private void handleDataFromFragment(Intent intent) {
        // Categories come from the activity's data fragment; the intent carries only the scroll
        // flag, which defaults to no scroll.
        ArrayList<Category> categories = mActivity.getDataFragment().getCategoryData();
        adapter.refreshData(categories);
        boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv",false);
        if(scroll) {
            rv.scrollToPosition(rvLastPosition);
        }
    }

    // 获取服务器数据成功
    private void getServerDataSuccess() {
        // Fresh server data starts the list at the top: the position is zeroed before the reload
        // request that scrolls to it.
        rvLastPosition = 0;
        getDataFromFragment(true,true);
        setPtrOver();
    }

    // 处理登入登出事件
    private void handleLoginAndLogout() {
        // A login change reloads with the DB flag set and scrolls back to the current row.
        getDataFromFragment(true, true);
    }

    /*************
     * 广播接收类: CategoryReceiver
     ***************/
    class CategoryReceiver extends BroadcastReceiver {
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
                case "action_worker_dis_index_success":
                    flag = intent.getIntExtra("key_worker_flag", -1);
                    // These index actions are shared; only results flagged FLAG_CATEGORY belong to
                    // this list, and others are ignored.
                    if (flag == DiscoverWorker.FLAG_CATEGORY) {
                        getServerDataSuccess();
                    }
                    break;
                case "action_worker_dis_index_fail":
                    flag = intent.getIntExtra("key_worker_flag",-1);
                    if (flag == DiscoverWorker.FLAG_CATEGORY) {
                        getServerDataFail();
                    }
                    break;
                // 从Activity的DataFragment拿到数据，刷新列表
                case "action_return_category_data":
                    handleDataFromFragment(intent);
                    break;
                // 刷新数据
                case "action_refresh_category_data":
                    // 直接跟去服务器加载数据
                    getDataFromServer(volleyTag,false);
                    break;
                case "action_login_success":
                    handleLoginAndLogout();
                    break;
                case "action_logout_success":
                    handleLoginAndLogout();
                    break;
                default:
                    break;
            }
        }

    }
}

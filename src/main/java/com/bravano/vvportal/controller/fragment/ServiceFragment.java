/*
 * Shows service entries in a pull-to-refresh list whose content switches between a read page and a
 * join page. Like the purchase screen, it asks for data with the "action_get_service_data"
 * broadcast. The nested lists come back in "action_return_service_data", are kept in
 * serviceModelList and are passed to the adapter with the current page. Server fetches go through
 * PersonalWorker.getServiceData and parseService, and the success or fail broadcasts then trigger
 * a reload or end the refresh. The app-wide forceGetService flag makes the next fetch skip the
 * check, and it is cleared after use.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * The fragment acts as its own touch, refresh, empty-height, page-switch and read-click listener,
 * so the adapter receives this one instance in three roles.
 */
public class ServiceFragment extends VVPBaseFragment implements View.OnTouchListener, RefreshLayout.OnRefreshListener,
        NoPurchaseHolder.NoPurchaseHeightListener, ServiceSwitchHolder.OnServiceSwitchBtnClickListener, ServiceHolder.OnServiceReadClickListener {
    /**
     * Prefix of the per-instance request tag; onCreate adds the creation time to it.
     */
    public static final String BASE_VOLLEY_TAG = "fragment_service";
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private LinearLayoutManager linearLayoutManager;
    private ServiceAdapter adapter;
    private VVPShelfBaseActivity mActivity;
    private ServiceReceiver mReceiver;
    private String volleyTag;
    private int rvLastPosition;
    /**
     * Holds Const.ServiceReadType.READ or JOIN. It defaults to READ and is saved across
     * recreation, so the chosen tab is restored.
     */
    private int serviceReadJoinPage;
    /**
     * Last nested list received. It stays null until the first "action_return_service_data"
     * arrives, and the page buttons pass it to the adapter as-is.
     */
    private ArrayList<ArrayList<ServiceModel>> serviceModelList;
    private View view;

    public ServiceFragment() {
    }

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Cancelling by this instance's tag and unregistering the receiver stop late replies from
        // reaching a destroyed fragment.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
        outState.putInt("bundle_key_service_read_join_page", serviceReadJoinPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        // The receiver is registered before any view exists, so setPtrOver checks ptr for null.
        initReceiver();
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            // READ is used when the key is missing, just as on a fresh start.
            serviceReadJoinPage = savedInstanceState.getInt("bundle_key_service_read_join_page", Const.ServiceReadType.READ);
        } else {
            serviceReadJoinPage = Const.ServiceReadType.READ;
        }
    }

    /**
     * A fetch happens only when some other code has set the global flag; that fetch has no check
     * and no toast, and the flag is then cleared.
     */
    private void onQuitViewer() {
        if (MyApplication.instance.forceGetService) {
            getDataFromServer(false, false);
            MyApplication.instance.forceGetService = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_service, container, false);
        view.setOnTouchListener(this);

        restoreData(savedInstanceState);
        getViews(view);
        setViews();

        // A fresh creation starts at the top; a recreation keeps the position loaded by
        // restoreData.
        if (savedInstanceState == null)
            rvLastPosition = 0;

        getDataFromFragment(true);
        // Example: with forceGetService true, whetherCheck is false and the server fetch is
        // unconditional; with it false, the fetch is checked. The flag is cleared either way.
        getDataFromServer(!MyApplication.instance.forceGetService, false);
        MyApplication.instance.forceGetService = false;
        return view;
    }

    private void getDataFromFragment(boolean whetherScrollRV) {
        Intent intent = new Intent("action_get_service_data");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    /**
     * Unlike the purchase screen, this calls PersonalWorker on the calling thread; whetherCheck
     * and the tag are passed through unchanged.
     */
    private void getDataFromServer(boolean whetherCheck, final boolean toast) {
        // Read before the request so the parse callback uses the member id of the moment the fetch
        // started.
        final int memberId = MyApplication.instance.member.id;
        if (RequestWorker.networkIsAvailable()) {
            PersonalWorker.getServiceData(whetherCheck, memberId, volleyTag, new PersonalWorker.FragPersonalListener() {
                @Override
                public void onResponse(String response) {
                    PersonalWorker.parseService(response, memberId);
                }

                @Override
                public void onError() {
                    getDataFromServerFail(toast);
                }
            });
        } else {
            getDataFromServerFail(toast);
        }
    }

    private void getDataFromServerFail(boolean toast) {
        setPtrOver();
        if (toast) mActivity.networkErrorToast();
    }

    private void setViews() {
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip some re-layouts.
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new ServiceAdapter(mActivity, this, this, this);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll stores the last visible position, which is saved and later scrolled
                // back to.
                if (linearLayoutManager != null) {
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_service);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onPullDown(float deltaY) {

    }

    @Override
    public void onRefresh() {
        // A user pull forces the fetch and shows a toast if it fails.
        getDataFromServer(false, true);
    }

    private void setPtrOver() {
        if (ptr != null)
            ptr.refreshOver();
    }

    @Override
    public void onRefreshOver() {

    }

    @Override
    public int getNoPurchaseHeight() {
        // Gives the empty-state holder the root view's height; this is 0 before layout.
        return view.getHeight();
    }

    @Override
    public void onReadClick() {
        // Switching pages only redraws the stored list; nothing is requested.
        serviceReadJoinPage = Const.ServiceReadType.READ;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    @Override
    public void onJoinClick() {
        serviceReadJoinPage = Const.ServiceReadType.JOIN;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    private void initReceiver() {
        mReceiver = new ServiceReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_service_success");
        mFilter.addAction("get_service_fail");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("quit_service_activity");
        mFilter.addAction("action_return_service_data");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onServiceRead(ServiceModel serviceModel) {
        mActivity.openServiceActivity(serviceModel.url, serviceModel.id);
    }

    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this intent is not handled
            // now.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;
            switch (intent.getAction()) {
                case "quit_viewer":
                case "quit_service_activity":
                    onQuitViewer();
                    break;
                case "get_service_fail":
                    getDataFromServerFail(true);
                    break;
                case "get_service_success":
                    // The position is reset before the request; because the reply is delivered
                    // asynchronously, it then scrolls to the top.
                    rvLastPosition = 0;
                    getDataFromFragment(true);
                    break;
                case "action_return_service_data":
                    // The refresh indicator stops as soon as a reply arrives, whatever the reply
                    // contains.
                    setPtrOver();

                    // The list is stored so that the later read/join switches can redraw it
                    // without a new request.
                    serviceModelList = (ArrayList<ArrayList<ServiceModel>>) intent.getSerializableExtra("key_data_frag_data");

                    boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
                    adapter.refreshData(serviceModelList, serviceReadJoinPage);

                    if (whetherScrollRV) {
                        rv.scrollToPosition(rvLastPosition);
                    }
                    break;
            }
        }
    }
}

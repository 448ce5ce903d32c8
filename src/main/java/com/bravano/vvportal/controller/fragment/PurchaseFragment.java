/*
 * Shows the member's purchased items in a pull-to-refresh grid that has one or two columns. The
 * fragment never fills the adapter from the network directly. It broadcasts
 * "action_per_get_purchase", then receives the purchase and goods lists back in
 * "action_per_return_purchase", and refreshRV passes them to the adapter. A server refresh runs
 * through getBuyList on the app executor and is parsed by PersonalWorker.parseBuyList;
 * BuyListReceiver handles the success and fail broadcasts. rvLastPosition follows scrolling, is
 * saved in the instance state, and is scrolled back to when returned data asks for it.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * The fragment is its own refresh, item-click, empty-view-height and touch listener, so setViews
 * hands this same instance to the adapter and the refresh layout.
 */
public class PurchaseFragment extends VVPBaseFragment implements RefreshLayout.OnRefreshListener,
        PurchaseHolder.PurchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private PurchaseAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private VVPShelfBaseActivity mActivity;
    private BuyListReceiver mReceiver;
    /**
     * Read from the arguments in onCreate. The first getBuyList call reads it and then clears it,
     * so only that first request can skip the time check.
     */
    private boolean whetherForceGetData;
    /**
     * Made unique per instance with the creation time, so onDestroy cancels only this fragment's
     * queued requests.
     */
    private String volleyTag;
    /**
     * Last visible adapter position. It is updated on every scroll, saved in onSaveInstanceState,
     * and scrolled to by refreshRV when the reply carries the scroll flag.
     */
    private int rvLastPosition;
    /**
     * Also returned by the span lookup for full-width rows, so it must match the value given to
     * the GridLayoutManager.
     */
    private int spanCount;

    private View view;

    /**
     * The flag goes into the arguments Bundle rather than a field, so it survives recreation of
     * the fragment by the system.
     */
    public static PurchaseFragment newInstance(boolean whetherForceGetData) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putBoolean("forceGetData", whetherForceGetData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pending requests, the broadcast receiver and queued handler messages are all released
        // here. Without this, a late item-refresh message could still reach the adapter after the
        // fragment is destroyed.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void onQuitViewer() {
        getPurchaseDataFromFragment(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_purchase" + System.currentTimeMillis();

        Bundle bundle = getArguments();
        if (bundle != null) {
            whetherForceGetData = bundle.getBoolean("forceGetData", false);
        }

        // The receiver is registered in onCreate, so broadcasts can arrive before onCreateView has
        // built the views; setPtrOver checks ptr for null for this reason.
        initReceiver();
        // The handler must exist before onCreateView calls setViews, which passes it to the
        // adapter.
        progressHandler = initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_purchase, container, false);
        // onTouch always returns true, so every touch that reaches the root view is consumed here.
        view.setOnTouchListener(this);
        restoreData(savedInstanceState);
        getViews(view);
        setViews();

        // On a fresh creation the list starts at the top; on recreation the position loaded by
        // restoreData is kept.
        if (savedInstanceState == null)
            rvLastPosition = 0;

        // Local data is asked for first, with scrolling on, so saved purchases show at once; the
        // server request below is throttled by the time check.
        getPurchaseDataFromFragment(true);
        getBuyList(true, false);

        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
        }
    }

    /**
     * Example: with newInstance(true), the first call gets whetherCheck false and always sends the
     * request. Later calls with whetherCheckTime true send only when
     * RequestWorker.needSendRequest(5) returns true. onRefresh passes false, so it always sends.
     * The toast flag only controls the network error toast on failure.
     */
    private void getBuyList(boolean whetherCheckTime, boolean toast) {
        if (RequestWorker.networkIsAvailable()) {
            // The member id is read here on the calling thread, and the final copy is used inside
            // the executor task and the callback.
            final int userId = MyApplication.instance.member.id;
            final boolean whetherCheck = !whetherForceGetData && whetherCheckTime;
            whetherForceGetData = false;

            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // needSendRequest and the request start both run on the executor thread,
                        // not the main thread.
                        if (!whetherCheck || RequestWorker.needSendRequest(5)) {
                            RequestWorker.getBuyList(volleyTag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // The response is handed to PersonalWorker with the captured
                                    // member id; no view is touched in this callback.
                                    PersonalWorker.parseBuyList(82, userId, response);
                                }

                                @Override
                                public void onError() {
                                    getBuyListFail(toast);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception in the task ends the refresh and always shows the toast,
                        // whatever toast flag the caller passed.
                        getBuyListFail(true);
                        LogTool.error(e);
                    }
                }
            });
        } else {
            // Without a network no request is made; the refresh indicator still stops, so a
            // pull-to-refresh does not spin forever.
            getBuyListFail(toast);
        }
    }

    /**
     * Shared end path for every failure: stop the pull indicator, then show the toast only when
     * the caller asked for it.
     */
    private void getBuyListFail(boolean toast) {
        setPtrOver();
        if (toast) mActivity.networkErrorToast();
    }

    /**
     * The scroll flag travels in the request; refreshRV reads the same key from the
     * "action_per_return_purchase" reply.
     */
    private void getPurchaseDataFromFragment(boolean whetherScrollRV) {
        Intent intent = new Intent("action_per_get_purchase");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void setViews() {
        spanCount = 1;
        // Phones always use one column; a pad uses two only in landscape.
        if (MyApplication.instance.isPad) {
            spanCount = DeviceInfoTool.screenIsLand() ? 2 : 1;
        }

        // The adapter gets progressHandler so it can post what 0 messages carrying an item
        // position, which initHandler turns into notifyItemChanged.
        adapter = new PurchaseAdapter(mActivity, progressHandler, this, this);
        gridLayoutManager = new GridLayoutManager(mActivity, spanCount);
        // With spanCount 2, a type 0 row takes both columns and every other row takes one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // view type 0 spans the whole row
                if (type == PurchaseAdapter.VIEW_TYPE_NO_PURCHASE) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        rv.setLayoutManager(gridLayoutManager);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);
        // Each scroll stores the last visible position, so the position saved and restored is
        // where the user last stopped.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (gridLayoutManager != null) {
                    rvLastPosition = gridLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_purchase);
        // The RecyclerView is the refresh layout's own child view, not a separate view in the
        // layout file.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    @Override
    public void onPullDown(float deltaY) {

    }

    @Override
    public void onRefresh() {
        // A user pull skips the time check and shows a toast on failure.
        getBuyList(false, true);
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * ptr is null until onCreateView runs, and broadcasts can call this before then.
     */
    private void setPtrOver() {
        if (ptr != null)
            ptr.refreshOver();
    }

    @Override
    public void onCoverClick(View v, Purchase purchase, int position) {
        // Type 1 opens the book loader directly. Any other type opens series details: through
        // BookStoreActivity when that is the host, otherwise through the host's series dialog.
        if (purchase.type == 1) {
            BookViewerWorker.getInstance().openBookLoadingAct(mActivity, purchase.id, false, true, purchase.companyId, purchase.companyIdentifier, purchase.identifier);
        } else {
            if (mActivity instanceof BookStoreActivity) {
                ((BookStoreActivity) mActivity).freeClickInSeriesDetail(purchase.id, 2, purchase.identifier, purchase.companyId, purchase.companyIdentifier);
            } else {
                mActivity.openSeriesDialog(purchase.id, 2);
            }
        }
    }

    @Override
    public void onDownloadClick(View v, Purchase purchase, int position) {
        // Without a network nothing changes, and only the error toast is shown.
        if (RequestWorker.networkIsAvailable()) {
            // dStatus is set before the download starts, and notifyItemChanged below redraws the
            // row with this new state.
            purchase.dStatus = 1;
            BookViewerWorker.getInstance().downloadByIdAndType(purchase.id, purchase.type);

            // The item is also recorded in the database for the member, asynchronously, so this
            // click does not wait on it.
            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, purchase.id, purchase.type, purchase.companyId, purchase.companyIdentifier, purchase.identifier);
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public int getNoPurchaseHeight() {
        // The empty-state holder takes the root view's height; this is 0 before the first layout
        // pass.
        return view.getHeight();
    }

    /**
     * The filter covers buy-list results, data replies, payment, download state, viewer exit and
     * item updates; all are local broadcasts.
     */
    private void initReceiver() {
        mReceiver = new BuyListReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_personal_buy_list_success");
        mFilter.addAction("action_worker_personal_buy_list_fail");
        mFilter.addAction("action_per_return_purchase");
        mFilter.addAction("action_alipay_success_to_purchase");
        mFilter.addAction("action_download_start");
        mFilter.addAction("action_download_stop");
        mFilter.addAction("action_download_error");
        mFilter.addAction("action_download_ok");
        mFilter.addAction("action_has_got_purchase");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class BuyListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this intent is not handled
            // now and the switch is skipped.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;
            switch (intent.getAction()) {
                case "update_item_success":
                case "update_item_list_success":
                    getPurchaseDataFromFragment(false);
                    break;
                case "quit_viewer":
                    onQuitViewer();
                    break;
                case "action_worker_personal_buy_list_fail":
                    getBuyListFail(true);
                    break;
                case "action_has_got_purchase":
                    getPurchaseDataFromFragment(true);
                    // LocalBroadcastManager delivers the request asynchronously, so the reply is
                    // handled after this reset, and its scroll goes to the top.
                    rvLastPosition = 0;
                    break;
                case "action_worker_personal_buy_list_success":
                    // A successful buy list only resets the position here; a later reply with the
                    // scroll flag will then land at the top.
                    rvLastPosition = 0;
                    break;
                case "action_alipay_success_to_purchase":
                    getPurchaseDataFromFragment(false);
                    break;
                case "action_download_error":
                case "action_download_stop":
                    // Error and stop share one adapter call; -1 is the value passed when the
                    // intent has no download id.
                    adapter.bookDownloadStop(intent.getIntExtra("key_download_id", -1));
                    break;
                case "action_download_start":
                    adapter.bookDownloadStart(intent.getIntExtra("key_download_id", -1));
                    break;
                case "action_download_ok":
                    adapter.bookDownloadOK(intent.getIntExtra("key_download_id", -1));
                    break;
                case "action_per_return_purchase":
                    refreshRV(intent);
                    break;
            }
        }
    }

    /**
     * The refresh indicator stops first, so it ends even when the lists in the reply are empty.
     */
    private void refreshRV(Intent intent) {
        setPtrOver();

        // The casts are unchecked; a missing extra gives null, which is passed to the adapter
        // unchanged.
        ArrayList<Purchase> purchaseList = (ArrayList<Purchase>) intent.getSerializableExtra("key_data_frag_data");
        ArrayList<Goods> goodsList = (ArrayList<Goods>) intent.getSerializableExtra("key_data_frag_data_2");

        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.refreshData(purchaseList, goodsList);

        if (whetherScrollRV) {
            // rvLastPosition is 0 after a data-changing broadcast, or the saved or last scrolled
            // position otherwise.
            rv.scrollToPosition(rvLastPosition);
        }
    }

    /**
     * Created in onCreate with the callback constructor, so it runs on that thread's Looper, which
     * is the main thread.
     */
    private Handler progressHandler;

    private Handler initHandler() {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The adapter check skips messages that arrive before setViews has created it.
                if (adapter != null) {
                    switch (msg.what) {
                        case 0:
                            // For what 0, obj must be an Integer adapter position; any other type
                            // would throw on this cast.
                            int position = (Integer) msg.obj;
                            adapter.notifyItemChanged(position);
                            break;
                    }
                }
                // Returning false lets Handler.handleMessage also run after this callback.
                return false;
            }
        });
    }
}

/*
 * Shows one series and its books in a SeriesDetailAdapter, whose head row reports Read, Buy and
 * add-to-bookshelf through the OnSeriesDetailBtnClickListener methods. The series request and the
 * add request are made through DetailWorker with this fragment's tag and a flag. DetailReceiver
 * takes their results from local broadcasts whose action ends with the same tag, and tells them
 * apart by the flag. A successful series is kept in seriesDetail, so a rebuilt view reuses it
 * without a request. Login, logout and payment broadcasts ask for the series again, and the last
 * good detail stays on screen. The receiver and the pending requests are bound to onCreate and
 * onDestroy.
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
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.recyclerview.adapter.store.SeriesDetailAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

/**
 * A series' detail page over a store tab: the series and its books from the server, adding it to
 * the bookshelf, reading (on the bookshelf) or buying it, and opening a book's detail.
 */
public class SeriesDetailFragment extends VVPBaseFragment implements View.OnClickListener, SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener {
    /**
     * Values sent with a request and returned in key_worker_flag. They must differ so
     * DetailReceiver can tell a series result from an add result.
     */
    private static final int FLAG_SERIES_INFO = 21;
    private static final int FLAG_ADD_COLL = 22;

    private BookStoreActivity mActivity;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    private int seriesId;
    private String seriesIdentifier, tag;
    /**
     * Null until a successful series result. While it is null, loading and failure texts are
     * shown; after that they are not.
     */
    private SeriesDetail seriesDetail;
    private SeriesDetailAdapter adapter;
    private RecyclerView rv;
    private TextView tvState;
    private DetailReceiver mReceiver;

    public static SeriesDetailFragment newInstance(int seriesId, String seriesIdentifier, String titleName, long index) {
        SeriesDetailFragment f = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("series_id", seriesId);
        args.putString("identifier", seriesIdentifier);
        args.putString("title", titleName);
        args.putLong("index", index);
        f.setArguments(args);
        return f;
    }

    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOpenSearchListener,
                                      OnFragReturnClickListener fragReturnClickListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnOpenSearchListener = onOpenSearchListener;
        mOnFragReturnClickListener = fragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getArguments().getInt("series_id");
        seriesIdentifier = getArguments().getString("identifier");
        // Used both as the Volley tag and as the suffix of the worker's broadcast actions, so
        // another series fragment with a different index gets neither this one's cancels nor its
        // results.
        tag = "frag_series" + getArguments().getLong("index");

        mReceiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_detail_success" + tag);
        filter.addAction("action_worker_detail_fail" + tag);
        // These four actions have no tag, so every open series fragment reloads on them.
        filter.addAction("action_login_success");
        filter.addAction("action_logout_success");
        filter.addAction("action_series_pay_success");
        filter.addAction("action_pay_duplicate");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(tag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_detail, container, false);
        TextTool.setText((TextView) view.findViewById(R.id.tv_series_detail_title), getArguments().getString("title"));
        view.findViewById(R.id.btn_series_detail_return).setOnClickListener(this);
        view.findViewById(R.id.btn_series_detail_search).setOnClickListener(this);
        tvState = view.findViewById(R.id.tv_series_detail_state);
        tvState.setOnClickListener(this);

        rv = view.findViewById(R.id.rv_series_detail);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Built with the detail already held, null the first time, so a rebuilt view shows it at
        // once.
        adapter = new SeriesDetailAdapter(mActivity, seriesDetail, mOnOpenBookDetailListener, this);
        rv.setAdapter(adapter);

        if (seriesDetail == null) {
            getSeriesInfo();
        }
        return view;
    }

    private void getSeriesInfo() {
        // The loading text is shown only when no detail is on screen. A reload after login or
        // payment keeps the current page until the new detail arrives.
        if (seriesDetail == null) {
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(R.string.store_loading);
        }
        if (!RequestWorker.networkIsAvailable()) {
            showFail();
            return;
        }
        DetailWorker.getSeriesInfo(false, seriesId, seriesIdentifier, tag, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // The series is stored while it is parsed: off the main thread.
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The member id is read when the task runs. The result comes back as a
                        // FLAG_SERIES_INFO broadcast to DetailReceiver.
                        DetailWorker.parseSeriesInfoInDetailFrag(tag, FLAG_SERIES_INFO, response, MyApplication.instance.member.id);
                    }
                });
            }

            @Override
            public void onError() {
                showFail();
            }
        });
    }

    private void showFail() {
        // tvState is null until the first onCreateView, so a failure before then shows nothing.
        // Once a detail is shown, a failed reload leaves it in place.
        if (tvState != null && seriesDetail == null) {
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(R.string.store_load_fail);
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_series_detail_return:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_series_detail_search:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            // A tap on the failure text retries the load.
            case R.id.tv_series_detail_state:
                getSeriesInfo();
                break;
        }
    }

    /** Read: the series goes to the bookshelf, which opens it. Buy: the pay dialog. */
    @Override
    public void onFreeClick(View v, SeriesDetail seriesDetail, int btnFreeType) {
        // Uses the detail passed by the head row, not the field.
        Series s = seriesDetail.series;
        if (btnFreeType == SeriesDetailHeadHolder.FREE_TYPE_READ) {
            mActivity.freeClickInSeriesDetail(s.id, s.payed, s.identifier, s.companyId, s.companyIdentifier);
        } else {
            // Opens the pay page with the series' current price as text; success comes back as a
            // payment broadcast that reloads the series.
            mActivity.showPayFragment(s.id, 2, s.name, String.valueOf(s.curPrice), s.companyIdentifier, s.identifier, s.companyId, s.thumb);
        }
    }

    @Override
    public void onAddColClick(View v) {
        // Before the series has loaded there are no ids to send, so the tap does nothing.
        if (seriesDetail != null) {
            Series s = seriesDetail.series;
            DetailWorker.addCollection(tag, FLAG_ADD_COLL, MyApplication.instance.member.id, s.id, Const.ITEM_TYPE_SERIES, s.companyId, s.companyIdentifier, s.identifier);
        }
    }

    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The worker actions match only with this fragment's tag appended.
            if (action.equals("action_worker_detail_success" + tag)) {
                int flag = intent.getIntExtra("key_worker_flag", 0);
                if (flag == FLAG_SERIES_INFO) {
                    SeriesDetail detail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
                    // A reply whose server status is not success is handled like a failed request.
                    if (detail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
                        seriesDetail = detail;
                        tvState.setVisibility(View.GONE);
                        adapter.refreshData(detail);
                    } else {
                        showFail();
                    }
                } else if (flag == FLAG_ADD_COLL && seriesDetail != null) {
                    // Marks the series collected locally instead of reloading, asks the bookshelf
                    // to refresh, and redraws row 0 of the list.
                    seriesDetail.coll = Const.COLL_COLL;
                    BroadcastTool.sendBSRefresh();
                    adapter.notifyItemChanged(0);
                }
            } else if (action.equals("action_worker_detail_fail" + tag)) {
                // A failed series load gives the failure text. A failure with any other flag, such
                // as adding to the bookshelf, gives a toast.
                if (intent.getIntExtra("key_worker_flag", 0) == FLAG_SERIES_INFO) {
                    showFail();
                } else {
                    mActivity.toastAppError();
                }
            } else {
                // logged in or out, or paid: the paid state may have changed
                getSeriesInfo();
            }
        }
    }
}

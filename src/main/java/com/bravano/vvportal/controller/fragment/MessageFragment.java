/*
 * Shows the signed-in member's messages in a pull-to-refresh list and reacts to local broadcasts
 * about them. onCreate registers a MessageReceiver that lives until onDestroy. onCreateView builds
 * the list, broadcasts a request for stored messages and starts a server fetch. Replies come back
 * only as broadcasts: a server result goes to the adapter's addData, while a stored list replaces
 * the adapter's content and may scroll to the remembered position. rvLastPosition is shared by the
 * scroll listener, saved state and that scroll. Clicks on message rows are turned into
 * host-activity calls that open a series, book, URL, service, payment or login.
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
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * The fragment is its own refresh, message-click, no-purchase-height and touch listener, so every
 * callback below runs on this instance.
 */
public class MessageFragment extends VVPBaseFragment implements RefreshLayout.OnRefreshListener, MessageHolder.OnMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    /**
     * Set in onAttach. The cast there fails with ClassCastException if the host is not a
     * VVPShelfBaseActivity.
     */
    private VVPShelfBaseActivity mActivity;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private MessageReceiver mReceiver;

    private View view;
    private MessageAdapter adapter;
    /**
     * Each instance gets its own timestamped tag, so onDestroy cancels only the requests this
     * fragment queued.
     */
    private String volleyTag;

    // 保存position的值
    private int rvLastPosition;
    /**
     * Kept as a field so the scroll listener can read the last visible position without casting
     * rv's layout manager.
     */
    private LinearLayoutManager linearLayoutManager;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled before the receiver is unregistered, so late responses
        // are dropped before the fragment stops listening.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void initReceiver() {
        mReceiver = new MessageReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_personal_message_message_success");
        mFilter.addAction("action_worker_personal_message_message_fail");
        mFilter.addAction("action_per_return_msg");
        mFilter.addAction("activate_fail");
        mFilter.addAction("activate_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_series_pay_success");
        mFilter.addAction("action_has_got_purchase");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here rather than in onCreateView, so it survives view
        // recreation. Broadcasts that arrive while no view exists still reach the handlers, and
        // setPtrOver's null check covers the missing ptr.
        volleyTag = "frag_personal_message" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        // Together with onTouch returning true, touches on the root are consumed and do not fall
        // through to views underneath the fragment.
        view.setOnTouchListener(this);

        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        // When state exists, restoreData has already set the position. Otherwise it is reset so a
        // reused instance does not keep an old scroll target.
        if (savedInstanceState == null) {
            rvLastPosition = 0;
        }

        // The stored list is requested with scrolling on, so a restored position is applied. The
        // server fetch then runs with checks enabled and toast off, so a failure on first load
        // shows no toast.
        getDataFromFragment(true);
        getMessage(true, true, false);

        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
        }
    }

    /**
     * whetherCheck is passed through to PersonalWorker and toast only decides whether a failure
     * shows a network toast. The adapter is not touched here; list changes come only through
     * MessageReceiver.
     */
    private void getMessage(boolean whetherCheck, final boolean checkKickFlag, final boolean toast) {
        final int memberID = MyApplication.instance.member.id;
        final int memberType = MyApplication.instance.member.type;
        // Offline, no request is made and the refresh indicator is stopped at once.
        if (RequestWorker.networkIsAvailable()) {
            PersonalWorker.getMessage(whetherCheck, memberID, volleyTag, new PersonalWorker.FragPersonalListener() {
                @Override
                public void onResponse(String response) {
                    PersonalWorker.parseGetMessage(response, Const.FLAG_WORKER_PERSONAL_MESSAGE_MESSAGE, checkKickFlag, memberID, memberType);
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

    /**
     * The scroll flag travels in the request intent and is read back from the reply in
     * handleGetDataFromFragment, which decides whether to scroll.
     */
    private void getDataFromFragment(boolean whetherScrollRV) {
        Intent i = new Intent("action_per_get_msg");
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_message);
        // The RecyclerView is the refresh view owned by ptr. getViews must run before setViews,
        // which dereferences rv.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new MessageAdapter(mActivity, this, this);
        rv.setAdapter(adapter);
        // 设置 ptr 刷新
        ptr.setOnRefreshListener(this);
        // 记录rv最后的位置
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // The last, not first, visible row is stored. If rows 3 to 7 are visible, 7 is
                    // kept, and refreshRV later brings row 7 into view.
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // A manual pull skips the check flag and shows a toast on failure, unlike the first load.
        getMessage(false, true, true);
    }

    private void getDataFromServerFail(boolean toast) {
        setPtrOver();
        if (toast) mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onMsgRead(int position, Message msg) {
        // The read state is written locally and sent to the server. The counter decrease is
        // broadcast only when the message was unread, so reopening a read message leaves the count
        // alone.
        DatabaseWorker.setMessageReadById(msg.id, MyApplication.instance.member.id);
        RequestWorker.readMessage(null, msg.id, null);
        if (msg.readStatus == Const.MSG_STATUS_NOT_READ) decreaseMsgCountBroadcast();
        adapter.msgRead(position);
    }

    @Override
    public void onMsgSeriesClick(Message msg) {
        mActivity.openSeriesDialog(msg.goods.id, msg.goods.payed);
    }

    @Override
    public void onMsgBookClick(Message msg, int bookChargeType) {
        // Any nonzero charge type counts as paid; for example 0 gives false and 2 gives true.
        boolean isPay = bookChargeType != 0;
        BookViewerWorker.getInstance().openBookLoadingAct(
                mActivity,
                msg.goods.id,
                isPay,
                true,
                msg.goods.companyId,
                msg.goods.companyIdentifier,
                msg.goods.identifier
        );
    }

    @Override
    public void onMsgUrlClick(Message msg) {
        mActivity.openUrl(msg.accessoryContent);
    }

    @Override
    public void onMsgServiceClick(Message msg) {
        try {
            // accessoryContent must hold an integer id. If parsing fails, the error is logged and
            // nothing opens.
            int serviceId = Integer.parseInt(msg.accessoryContent);
            mActivity.openServiceActivity(msg.accessoryAccessory, serviceId);
        } catch (NumberFormatException e) {
            LogTool.error(e);
        }
    }

    @Override
    public void onMsgPayClick(Message msg) {
        if (RequestWorker.networkIsAvailable()) {
            if (msg.goods != null) {
                // accessoryType 1 treats goods as a Book, using its cover and discounted price
                // with type 1. Any other value treats it as a Series, using its thumb and curPrice
                // with type 2. A mismatched goods object throws ClassCastException.
                int type = msg.accessoryType == 1 ? 1 : 2;
                String cover = msg.accessoryType == 1 ? ((Book)msg.goods).cover : ((Series)msg.goods).thumb;
                double price = msg.accessoryType == 1 ? TextTool.calculateDiscountPrice((Book)msg.goods) : msg.goods.curPrice;
                mActivity.showPayFragment(msg.goods.id, type, msg.goods.name, String.valueOf(price), msg.goods.companyIdentifier, msg.goods.identifier, msg.goods.companyId, cover);
            }
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onMsgLoginClick(Message msg) {
        mActivity.thirdLogin();
    }

    @Override
    public int getNoPurchaseHeight() {
        // The no-purchase row is sized to the whole fragment root. Before onCreateView sets view,
        // this call would fail.
        return view.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the receiver stops here and none of the
            // actions below are handled.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            switch (intent.getAction()) {
                case "action_worker_personal_message_message_success":
                    handleGetDataFromServer(intent);
                    return;
                case "action_per_return_msg":
                    handleGetDataFromFragment(intent);
                    return;
                case "action_worker_personal_message_message_fail":
                    getDataFromServerFail(true);
                    return;
                case "activate_fail":
                    handleActivateFail(intent);
                    return;
                // There is no return, so activation success falls through: the toast is shown and
                // then the purchase switch happens, as for a completed payment.
                case "activate_success":
                    mActivity.showToast(R.string.activate_success);
                case "action_book_pay_success":
                case "action_series_pay_success":
                    BroadcastTool.personalSwitchToPurchase();
                    return;
                case "update_item_success":
                // Item and purchase updates re-request the stored list without scrolling, so the
                // user's place in the list is kept.
                case "update_item_list_success":
                case "action_has_got_purchase":
                    getDataFromFragment(false);
                    return;
            }
        }
    }

    private void handleGetDataFromFragment(Intent intent) {
        ArrayList<Message> messages = (ArrayList<Message>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        refreshRV(messages, whetherScrollRV);
    }

    private void handleGetDataFromServer(Intent intent) {
        // A server result resets the remembered position, so a later stored-list refresh with
        // scrolling goes back to the top.
        rvLastPosition = 0;
        ArrayList<Message> messages = (ArrayList<Message>) intent.getSerializableExtra("key_worker_data");
        addMessage(messages);
        setPtrOver();

        // The message count is refreshed only when the server returned at least one message.
        if (!messages.isEmpty()) sendMsgCountBroadcast();
    }

    private void handleActivateFail(Intent intent) {
        // A missing result code defaults to 0 and takes the default branch, showing the generic
        // activation error. 1215 shows nothing.
        switch (intent.getIntExtra("bundle_key_api_result", 0)) {
            case 4005:
                mActivity.showToast(R.string.pay_duplicate);
                break;
            case 5002:
                mActivity.showToast(R.string.activate_code_used);
                break;
            case 1215:
                // no toast for this result
                break;
            default:
                mActivity.showToast(R.string.activate_code_error);
        }
    }

    private void sendMsgCountBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_get_msg_count"));
    }

    private void decreaseMsgCountBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_decrease_msg_count"));
    }

    private void addMessage(ArrayList<Message> messages) {
        adapter.addData(messages);
    }

    private void refreshRV(ArrayList<Message> messages, boolean whetherScrollRV) {
        // A null list is ignored and the current rows stay.
        if (null != messages) {
            adapter.refreshData(messages);
            // 自动滚动
            if (whetherScrollRV) {
                // The remembered position is used only when the original request asked for
                // scrolling.
                rv.scrollToPosition(rvLastPosition);
            }
        }
    }
}

/*
 * Shows a purchase dialog for one book or series and then runs an Alipay payment for it.
 * onCreateView asks DetailWorker for the item details. The answer comes back as a local broadcast
 * to PayFragmentReceiver, which either reveals the dialog through payInfoSuccess or closes it
 * through payInfoError. The pay button calls AlipayWorker.payStart, whose order also arrives as a
 * broadcast; pay(AlipayEntity) then signs the order, calls the Alipay SDK on a worker thread and
 * reports the outcome through further broadcasts that the handle* methods process. The receiver
 * lives from onCreate to onDestroy, and the listener must be set before any dismiss, login or
 * success event, because it is called without a null check.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.alipay.PayResult;
import com.bravano.vvportal.alipay.SignUtils;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.net.URLEncoder;
import java.sql.SQLException;

public class PayFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private static final int BTN_TYPE_PAY = 0;
    private static final int BTN_TYPE_LOGIN = 1;
    /**
     * Fixed value written into the app_id field of every order string built by getOrderInfo.
     */
    private static final int ALIPAY_APP_ID = 1452243917;
    /**
     * With the default -1, onCreate treats the id as missing.
     */
    private int itemId;

    //图书，丛书
    private int itemType;

    private String itemCover;
    private String itemName;
    private String identifier;

    /**
     * Passed on to AlipayWorker.payStart; it falls back to "1" when the argument is absent.
     */
    private String volleyTag;

    private String progressTag;

    private TextView tvName;
    private NetworkImageView ivCover;
    private TextView tvPrice;
    private TextView tvTips;
    private TextView btnLoginBuy;
    private TextView btnGuestBuy;

    private View btnDismiss;

    /**
     * Root view kept so payInfoSuccess can make it visible; it stays INVISIBLE from getViews until
     * the details are accepted.
     */
    private View v;

    /**
     * Four different actions can report success or duplicate, so this flag makes the dismiss and
     * onPaySuccessOrDuplicate happen at most once.
     */
    private boolean hasSuccess;

    private VVPBaseActivity mActivity;

    private OnPayDialogClickListener listener;

    /**
     * Set in setViews from the member type; onClick uses it to decide whether the main button pays
     * or goes to login.
     */
    private int btnPayType;

    private PayFragmentReceiver mReceiver;

    private int companyId;

    private String companyIdentifier;

    /**
     * False when the host is BookActivity; it is handed to the DetailWorker parse methods.
     */
    private boolean sendBroad;

    /**
     * The keys written here must match the ones onCreate reads back, because onCreate uses
     * defaults for any missing key.
     */
    public static PayFragment newInstance(int itemId, int itemType, int companyId, String companyIdentifier, String identifier, String itemName, String price, String tag, String progressTag, String cover) {
        PayFragment f = new PayFragment();

        Bundle args = new Bundle();
        args.putInt("id", itemId);
        args.putInt("type", itemType);
        args.putString("name", itemName);
        args.putString("companyIdentifier", companyIdentifier);
        args.putString("identifier", identifier);
        args.putString("price", price);
        args.putString("volleyTag", tag);
        args.putString("progressTag", progressTag);
        args.putInt("companyId", companyId);
        args.putString("cover",cover);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBaseActivity, otherwise this cast throws ClassCastException.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration done in onCreate, so no broadcast reaches a destroyed
        // fragment.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration must happen before onCreateView starts the detail request, because its
        // result is delivered only as a broadcast.
        initReceiver();

        Bundle bundle = getArguments();

        if (bundle != null) {
            itemId = bundle.getInt("id", -1);
            itemType = bundle.getInt("type", -1);
            itemName = bundle.getString("name", "");
            itemCover = bundle.getString("cover", "");
            identifier = bundle.getString("identifier", "");
            companyId = bundle.getInt("companyId", -1);
            companyIdentifier = bundle.getString("companyIdentifier", "");
            volleyTag = bundle.getString("volleyTag", "1");
            progressTag = bundle.getString("progressTag", "");

            // A -1 from either default marks a missing id or type, and dataError closes the dialog
            // with a toast.
            if (itemId == -1 || itemType == -1) dataError();

        } else {
            dataError();
        }

        // Evaluated after onAttach has set mActivity, which is guaranteed because onAttach always
        // runs before onCreate.
        sendBroad = !(mActivity instanceof BookActivity);
    }

    private void dataError() {
        dismissAllowingStateLoss();
        UITool.resetScreenAtPad(mActivity);
        mActivity.showToast(R.string.wait_del);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog style is applied before inflation so the content is laid out in the styled
        // window.
        DialogTool.initDialogStyle(getDialog(), false);

        // The back key and outside taps do nothing; the dialog closes only through the code paths
        // that dismiss it.
        setCancelable(false);

        v = inflater.inflate(R.layout.dialog_pay, container, false);

        getViews(v);

        // When there is no network, no request is made: payInfoError shows a toast and closes the
        // dialog at once.
        if (RequestWorker.networkIsAvailable()) {
            getGoodsInfo();
        }
        else {
            payInfoError();
        }

        return v;
    }

    private void getGoodsInfo() {
        if (itemType == 1) {
            getBookInfoNerf();
        }
        else {
            getSeriesInfoNerf();
        }
    }

    private void getSeriesInfoNerf() {
        // The member id is captured when the request starts and passed to the parser, even if the
        // member changes before the response arrives.
        final int userId = MyApplication.instance.member.id;
        DetailWorker.getSeriesInfo(true, itemId, identifier, null, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                // The parser answers by broadcast, either action_pay_frag_get_series_success or
                // the fail action, and the receiver handles it.
                DetailWorker.parsePayFragmentSeriesInfo(response, userId, sendBroad);
            }

            @Override
            public void onError() {
                // A failed request closes the dialog with the goods-error toast.
                payInfoError();
            }
        });
    }

    private void getBookInfoNerf() {
        final int userId = MyApplication.instance.member.id;
        DetailWorker.getBookInfo(true, companyId, companyIdentifier, identifier, itemId, null, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                // Same broadcast flow as the series request, but with the book success action.
                DetailWorker.parsePayFragmentBookInfo(response, userId, sendBroad);
            }

            @Override
            public void onError() {
                payInfoError();
            }
        });
    }

    /**
     * Runs only from payInfoSuccess, so the buttons stay inert until details are accepted; the
     * guest button gets its listener in setViews, and only for trial accounts.
     */
    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnLoginBuy.setOnClickListener(this);
    }

    private void setViews() {

        // For member type 2 the main button becomes a login button, while the guest button and the
        // tips let the user buy without logging in.
        if (MyApplication.instance.member.type == 2) {//试用账户
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            btnLoginBuy.setText(mActivity.getString(R.string.login_login));

            btnPayType = BTN_TYPE_LOGIN;

            btnGuestBuy.setVisibility(View.VISIBLE);

            btnGuestBuy.setOnClickListener(this);

            setTipsText();
            tvTips.setVisibility(View.VISIBLE);
        }
        else {
            btnPayType = BTN_TYPE_PAY;
            btnLoginBuy.setText(mActivity.getString(R.string.pay_btn_pay));
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            btnGuestBuy.setVisibility(View.GONE);
            tvTips.setVisibility(View.INVISIBLE);
        }

        String itemUrl;
        if (itemType == 1) {
            // The last argument picks the cover size: 1 on phones, 2 on pads.
            itemUrl = ImageTool.getBookCoverUrl(companyIdentifier,identifier, itemCover,!MyApplication.instance.isPad ? 1 : 2);
        }
        else {
            itemUrl = ImageTool.getSeriesCoverUrl(companyIdentifier,identifier, itemCover);
        }


        ImageTool.setImageUrl(ivCover, itemUrl, true);
        SpannableString nameSS = new SpannableString(itemName);
        nameSS.setSpan(new StyleSpan(Typeface.BOLD), 0, itemName.length(), 0);
        TextTool.setText(tvName, itemName);
    }

    private void setTipsText() {
        SpannableString tipsSS = new SpannableString(mActivity.getString(R.string.pay_tips));
        // Only the first character of the tips string is superscripted.
        tipsSS.setSpan(new SuperscriptSpan(), 0, 1, 0);
        tvTips.setText(tipsSS);
    }

    private void setPrice(final String price) {
        // An empty string or the literal "null" leaves the price blank; otherwise the currency
        // symbol is prefixed, so "12.5" shows as the rmb string followed by 12.5.
        if (TextUtils.isEmpty(price) || price.equals("null")) tvPrice.setText("");
        else tvPrice.post(new Runnable() {
            @Override
            public void run() {
                String priceStr = MyApplication.instance.getResources().getString(R.string.rmb) + price;
                tvPrice.setText(priceStr);
            }
        });
    }

    private void getViews(View v) {
        btnDismiss = v.findViewById(R.id.btn_pay_dismiss_dialog);

        ivCover = v.findViewById(R.id.iv_pay_cover);
        tvName = v.findViewById(R.id.tv_pay_item_name);
        tvPrice = v.findViewById(R.id.tv_pay_item_price);

        tvTips = v.findViewById(R.id.tv_pay_tips);

        btnLoginBuy = v.findViewById(R.id.tv_pay_login_member_buy);
        btnGuestBuy = v.findViewById(R.id.tv_pay_guest_buy);

        // The view stays hidden while details load, so the user never sees empty fields.
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogTool.setPayDialogSize(getDialog(), getResources(), 2);
    }

    @Override
    public void onClick(View v) {

        // Rapid repeat taps are dropped, which keeps a double tap from starting two payments.
        if (UITool.quickClick()) {
            return;
        }

        switch (v.getId()) {

            //返回
            case R.id.btn_pay_dismiss_dialog:
                // The dialog is dismissed before the listener is told, and the same order applies
                // in the login branch below.
                dismissAllowingStateLoss();
                listener.onPayDismissClick();
                break;

            //用户购买 or 跳转登录
            case R.id.tv_pay_login_member_buy:
                if (btnPayType == BTN_TYPE_PAY) {
                    pay();
                }
                else {
                    dismissAllowingStateLoss();
                    listener.onPayLoginClick();
                }

                break;
            case R.id.tv_pay_guest_buy:
                // Only trial accounts see this button, and it pays straight away without a login.
                pay();
                break;
        }
    }

    private void pay() {
        if (RequestWorker.networkIsAvailable()) {
            // The created order comes back as acton_alipay_alipay_success or
            // action_alipay_alipay_fail, and the receiver handles it.
            AlipayWorker.payStart(volleyTag, itemId, itemType, getFragmentManager(), progressTag,companyIdentifier,identifier,companyId,itemCover);
        }
        else {
            mActivity.networkErrorToast();
        }
    }

    private void initReceiver() {
        mReceiver = new PayFragmentReceiver();

        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_viewer_book_pay_success");
        mFilter.addAction("action_series_pay_success");

        mFilter.addAction("action_pay_duplicate");

        //从服务器获取图书详情
        mFilter.addAction("action_pay_frag_get_book_success");

        //从服务器获取丛书详情
        mFilter.addAction("action_pay_frag_get_series_success");

        //获取支付信息错误消息
        mFilter.addAction("action_pay_frag_get_info_fail");

        //生成alipay订单
        mFilter.addAction("acton_alipay_alipay_success");
        mFilter.addAction("action_alipay_alipay_fail");

        mFilter.addAction("action_alipay_pay_success");
        mFilter.addAction("action_alipay_pay_confirm");
        mFilter.addAction("action_alipay_pay_fail");

        // Registered as a local receiver, so only broadcasts from inside the app are delivered.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class PayFragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If sendLocalBroadcastDelay returns true for this intent, this delivery is not
            // processed any further.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            String action = intent.getAction();

            if (action.equals("acton_alipay_alipay_success")) {
                handleGetAlipay(intent);
            }
            else if (action.equals("action_alipay_alipay_fail")) {
                handlePayFail();
            }
            else if (action.equals("action_alipay_pay_success")) {
                handlePaySuccess(intent);
            }
            else if (action.equals("action_alipay_pay_confirm")) {
                handlePayConfirm();
            }
            else if (action.equals("action_alipay_pay_fail")) {
                handlePayFail();
            }
            else if (action.equals("action_book_pay_success") || action.equals("action_series_pay_success") || action.equals("action_viewer_book_pay_success") || action.equals("action_pay_duplicate")) {
                if (!hasSuccess) {
                    dismissAllowingStateLoss();
                    listener.onPaySuccessOrDuplicate();
                    hasSuccess = true;
                }
            }
            else if (action.equals("action_pay_frag_get_series_success")) {
                SeriesDetail detail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");

                if (detail != null) {
                    // A series is accepted only with type 13 or 7 and sellStatus 2; for example
                    // type 7 with sellStatus 1 goes to payInfoError.
                    if (!((detail.series.type == 13 || detail.series.type == 7) && detail.series.sellStatus == 2)) {
                        payInfoError();
                    }
                    else {
                        payInfoSuccess(detail.series.name, detail.series.thumb);
                        setPrice(String.valueOf(detail.series.curPrice));
                    }
                }
                else {
                    payInfoError();
                }
            }
            else if (action.equals("action_pay_frag_get_book_success")) {
                BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");

                if (detail != null) {
                    // A book is accepted when charge is 3, or when charge is 2 and the member is
                    // not type 2; for example charge 2 with a trial member is rejected.
                    if (!(detail.book.charge == 3 || (detail.book.charge == 2 && MyApplication.instance.member.type != 2))) {
                        payInfoError();
                    }
                    else {
                        payInfoSuccess(detail.book.name, detail.book.cover);
                        // The price shown is the discounted one from TextTool, not a raw field.
                        double curPrice = TextTool.calculateDiscountPrice(detail.book);
                        setPrice(String.valueOf(curPrice));
                    }
                }
                else {
                    payInfoError();
                }
            }
            else if (action.equals("action_pay_frag_get_info_fail")) {
                int result = intent.getIntExtra("bundle_key_api_result", 0);
                // Result 1215 is ignored on purpose: no toast appears and the dialog stays open,
                // though still hidden.
                if (result != 1215) {
                    payInfoError();
                }
            }
        }

    }

    private void payInfoSuccess(String name, String cover) {
        itemName = name;
        itemCover = cover;
        // setViews must run before setListeners, because it decides btnPayType and wires the guest
        // button.
        setViews();
        setListeners();
        v.setVisibility(View.VISIBLE);
    }

    private void payInfoError() {
        mActivity.showToast(R.string.pay_goods_error);
        dismissAllowingStateLoss();
    }

    private void handleGetAlipay(Intent intent) {
        AlipayEntity ae = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");

        if (ae != null) {
            // payed 2 is treated as already bought and follows the duplicate path; any other value
            // goes to the SDK.
            if (ae.payed != 2) {
                // The progress dialog is hidden before the Alipay SDK opens its own screen.
                AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
                pay(ae);
            }
            else {
                handlePayDuplicate();
            }
        }
        else {
            handlePayFail();
        }
    }

    /**
     * Runs on the shared executor because PayTask.pay blocks until the user finishes; the results
     * go back to the UI only through broadcasts.
     */
    public void pay(final AlipayEntity ae) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 订单
                    String orderInfo = getOrderInfo(ae);

                    // 对订单做RSA 签名
                    String sign = SignUtils.sign(orderInfo, ae.privateKey);

                    // Only the signature is URL-encoded; the order text is sent as it is.
                    sign = URLEncoder.encode(sign, "UTF-8");

                    // 仅需对sign 做URL编码
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";

                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(mActivity);
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(payInfo);

                    PayResult payResult = new PayResult(result);
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        AlipayWorker.updatePayDataWithSuccessOrDuplicate(ae);
                        AlipayWorker.sendPaySuccessToPayFrag(ae,true);
                    }
                    else {
                        // "8000" 表示支付结果待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Status 8000 means the result is pending: the local order is set to
                            // state 3 and a confirm dialog is requested.
                            PayDAO.getInstance().updateAlipayOrder(ae, 3);
                            AlipayWorker.sendPayConfirmToPayFrag();
                        }
                        else {
                            // Any other status deletes the member's local order and reports
                            // failure.
                            PayDAO.getInstance().deleteAlipayOrderByMember(ae.id, ae.type, ae.memberId);
                            AlipayWorker.sendPayFailToPayFrag();
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception from signing, encoding, the SDK or the database reports
                    // failure first, then deletes the local order; a SQLException during that
                    // delete is only printed.
                    LogTool.error(e);
                    AlipayWorker.sendPayFailToPayFrag();
                    try {
                        PayDAO.getInstance().deleteAlipayOrderByMember(ae.id, ae.type, ae.memberId);
                    }
                    catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds key="value" pairs joined by &; each append opens a quote that the next \"& closes,
     * giving for example partner="<partnerId>"&service="mobile.securitypay.pay"&…&it_b_pay="30m".
     */
    private static String getOrderInfo(AlipayEntity ae) {
        StringBuilder sb = new StringBuilder();
        sb.append("partner").append("=\"").append(ae.partnerId).append("\"");
        sb.append("&").append("service").append("=\"mobile.securitypay.pay");
        sb.append("\"&").append("_input_charset").append("=\"utf-8");
        sb.append("\"&").append("notify_url").append("=\"").append(ae.notifyUrl);
        sb.append("\"&").append("app_id").append("=\"").append(ALIPAY_APP_ID);
        sb.append("\"&").append("out_trade_no").append("=\"").append(ae.outTradeNo);
        sb.append("\"&").append("subject").append("=\"").append(ae.name);
        sb.append("\"&").append("payment_type").append("=\"1");
        sb.append("\"&").append("seller_id").append("=\"").append(ae.sellerId);
        sb.append("\"&").append("total_fee").append("=\"").append(ae.price);
        sb.append("\"&").append("body").append("=\"");
        // The body uses the intro, or the name when the intro is empty; an intro longer than 10
        // characters is cut to its first 9, so a 12-character intro gives 9 characters, while a
        // 10-character one is kept whole.
        String intro = (TextUtils.isEmpty(ae.intro) ? ae.name : ae.intro);
        sb.append(intro.length() > 10 ? intro.substring(0, 9) : intro);
        sb.append("\"&").append("it_b_pay").append("=\"30m");
        sb.append("\"");

        return sb.toString();
    }

    private void handlePayDuplicate() {
        showPayDuplicateToast();

        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");

        // This dialog itself closes only when an action_pay_duplicate or pay-success broadcast
        // reaches the receiver.
        BroadcastTool.sendPayDuplicateBroadcast();

        UITool.resetScreenAtPad(mActivity);
    }

    private void handlePayFail() {
        showPayFailToast();
        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
    }

    private void handlePaySuccess(Intent intent) {
        // The toast is shown unless the sender explicitly passed false.
        boolean show = intent.getBooleanExtra("key_worker_data",true);

        if (show) showPaySuccessToast();

        AlipayEntity ae = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");

        // 通知后台支付成功
        AlipayWorker.noticeServerAlipaySuccess(null, ae.outTradeNo, ae.id, ae.type, ae.memberId);

        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");

        // The success broadcast leads other screens to refresh, and the receiver closes this
        // dialog on a matching success action.
        BroadcastTool.sendPaySuccessBroadcast(ae.id, ae.type);

        UITool.resetScreenAtPad(mActivity);
    }

    private void handlePayConfirm() {
        Resources res = MyApplication.instance.getResources();
        // The alert has only an OK button and the pay-error message; it is shown under its own
        // tag, separate from the progress dialog.
        VVPAlertDialog dialog = VVPAlertDialog.newInstance(
                "frag_tag_pay_confirm",
                res.getString(R.string.alert_dialog_ok),
                null,
                res.getString(R.string.error_text_pay_error),
                null, true, true
        );

        dialog.show(mActivity.fragmentManager, "frag_tag_pay_confirm");

        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
    }

    private void showPaySuccessToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.alipay_success));
    }

    private void showPayDuplicateToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.pay_duplicate));
    }

    private void showPayFailToast() {
        mActivity.showPayToast(false, mActivity.getString(R.string.alipay_fail));
    }

    /**
     * Must be called before the dialog can be clicked or paid, since every callback is invoked
     * without a null check.
     */
    public void setOnPayDialogClickListener(OnPayDialogClickListener listener) {
        this.listener = listener;
    }

    public interface OnPayDialogClickListener {
        void onPaySuccessOrDuplicate();
        void onPayLoginClick();
        void onPayDismissClick();
    }
}

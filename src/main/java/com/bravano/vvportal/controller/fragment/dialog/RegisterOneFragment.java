/*
 * First step of the account flows: it takes a phone number and asks the server for a code. The
 * type and, for binding, the member come from the arguments. The type picks the title and decides
 * whether the member is sent. A successful reply closes the page and passes the number and type to
 * onRegisterOneVerifyCode. A failed status is mapped by errorText to the alert line, and a network
 * error becomes a toast. The listener must be set before any click, because its methods are called
 * without a null check.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

/**
 * Step one of register (type 1), forgot password (type 2) and binding a phone to a QQ member
 * (type 3): the phone number, to which the server texts a code.
 */
public class RegisterOneFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private VVPBaseActivity mActivity;
    private String volleyTag;
    private int type;
    private Member member;

    private EditText etAccount;
    private TextView tvAlert;
    private View btnNext;

    private OnRegisterOneBtnClickListener listener;

    /** member: the QQ member to bind a phone to (type 3), else null. */
    public static RegisterOneFragment newInstance(Member member, int type) {
        RegisterOneFragment f = new RegisterOneFragment();
        Bundle args = new Bundle();
        // member may be null; it is stored as is and read back in onCreate.
        args.putSerializable("bundle_key_member", member);
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp makes the tag differ per instance, so cancelAll in onDestroy touches only
        // this page's requests.
        volleyTag = "frag_register_one" + System.currentTimeMillis();
        // A missing type falls back to REGISTER_TYPE_REGISTER.
        type = getArguments().getInt("type", Const.REGISTER_TYPE_REGISTER);
        member = (Member) getArguments().getSerializable("bundle_key_member");
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);

        // In the title chosen next, any type other than register and forget password gets the bind
        // title.
        View view = inflater.inflate(R.layout.dialog_register_one, container, false);
        ((TextView) view.findViewById(R.id.tv_register_one_title)).setText(type == Const.REGISTER_TYPE_REGISTER ? R.string.account_title_register
                : type == Const.REGISTER_TYPE_FORGET_PWD ? R.string.account_title_forget : R.string.account_title_bind);
        etAccount = view.findViewById(R.id.et_register_one_account);
        tvAlert = view.findViewById(R.id.tv_register_one_alert);
        btnNext = view.findViewById(R.id.btn_register_one_next);
        btnNext.setOnClickListener(this);
        view.findViewById(R.id.btn_register_one_return).setOnClickListener(this);
        View btnDismiss = view.findViewById(R.id.btn_register_one_dismiss);
        // Only a pad shows the dismiss button; on a phone it is hidden and gets no listener.
        if (MyApplication.instance.isPad) btnDismiss.setOnClickListener(this);
        else btnDismiss.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.instance.isPad) DialogTool.setLoginDialogSize(getDialog(), getResources(), Const.DIALOG_TYPE_LOGIN);
    }

    @Override
    public void onClick(View v) {
        // When quickClick reports true, the click is dropped.
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.btn_register_one_next:
                // Trimmed before the check, so an entry of only spaces counts as empty.
                getCode(etAccount.getText().toString().trim());
                break;
            case R.id.btn_register_one_return:
                // On both the return and dismiss buttons, the page is dismissed before the
                // listener is called with the type.
                dismissAllowingStateLoss();
                // the QQ login dialog below waits with its buttons off
                if (type == Const.REGISTER_TYPE_BIND) BroadcastTool.sendLocalBroadcast(new Intent("action_third_login_set_btn_true"));
                listener.onRegisterOneReturnClick(type);
                break;
            case R.id.btn_register_one_dismiss:
                dismissAllowingStateLoss();
                listener.onRegisterOneDismissClick(type);
                break;
        }
    }

    private void getCode(final String account) {
        if (account.isEmpty()) {
            tvAlert.setText(R.string.account_error_empty);
            tvAlert.setVisibility(View.VISIBLE);
        } else if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
        } else {
            // setClickable, not setEnabled, blocks repeated requests; both callbacks make the
            // button clickable again.
            btnNext.setClickable(false);
            // The member is sent only for binding; register and forget password pass null even
            // when a member was given.
            RequestWorker.getCode(volleyTag, account, type, type == Const.REGISTER_TYPE_BIND ? member : null, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    btnNext.setClickable(true);
                    int status = ResponseWorker.parseStatus(response);
                    // On success the page closes first, then the listener gets the same account
                    // and type for step two.
                    if (status == Const.RESPONSE_STATUS_SUCCESS) {
                        dismissAllowingStateLoss();
                        listener.onRegisterOneVerifyCode(account, type);
                    } else {
                        tvAlert.setText(errorText(status));
                        tvAlert.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError() {
                    btnNext.setClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        }
    }

    /** The text for a failed code or register request. */
    static int errorText(int status) {
        // Shared with RegisterTwoFragment. Statuses 1101, 1102, 1103 and 1301 have their own
        // texts, 1110 uses login_fail, and every other status, for example 42, gets
        // account_error_other.
        switch (status) {
            case 1101:
                return R.string.account_error_1101;
            case 1102:
                return R.string.account_error_1102;
            case 1103:
                return R.string.account_error_1103;
            case 1301:
                return R.string.account_error_1301;
            case 1110:
                return R.string.login_fail;
            default:
                return R.string.account_error_other;
        }
    }

    public void setOnRegisterOneBtnClickListener(OnRegisterOneBtnClickListener listener) {
        this.listener = listener;
    }

    public interface OnRegisterOneBtnClickListener {
        /** The code was sent to account: step two. */
        void onRegisterOneVerifyCode(String account, int type);

        void onRegisterOneReturnClick(int type);

        void onRegisterOneDismissClick(int type);
    }
}

/*
 * Second step of the account flows. It takes the texted code and a password for the account from
 * the arguments and submits them with RequestWorker.registerWithCode, using a request name chosen
 * by the type. A failed status is shown through RegisterOneFragment.errorText. On success, binding
 * first parses and stores the returned member on a worker thread, then closes; the other types
 * close at once and tell the listener. Requests are tagged per instance and cancelled in
 * onDestroy. As in step one, the dismiss button is wired only on a pad, and the listener must be
 * set before any click.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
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
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

/**
 * Step two: the code that the server texted and the password; registers (type 1), sets a new
 * password (type 2) or binds the phone to the QQ member and logs it in (type 3).
 */
public class RegisterTwoFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private VVPBaseActivity mActivity;
    private String volleyTag;
    private String account;
    private int type;

    private EditText etCode;
    private EditText etPassword;
    private TextView tvAlert;
    private View btnSubmit;

    private OnRegisterTwoBtnClickListener listener;

    public static RegisterTwoFragment newInstance(String account, int type) {
        RegisterTwoFragment f = new RegisterTwoFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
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
        volleyTag = "frag_register_two" + System.currentTimeMillis();
        // The account is shown in the page text and sent with the request; it is not checked again
        // here.
        account = getArguments().getString("account");
        // A missing type falls back to REGISTER_TYPE_REGISTER.
        type = getArguments().getInt("type", Const.REGISTER_TYPE_REGISTER);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);

        // Titles follow step one: any type other than register and forget password is treated as
        // binding.
        View view = inflater.inflate(R.layout.dialog_register_two, container, false);
        ((TextView) view.findViewById(R.id.tv_register_two_title)).setText(type == Const.REGISTER_TYPE_REGISTER ? R.string.account_title_register
                : type == Const.REGISTER_TYPE_FORGET_PWD ? R.string.account_title_forget : R.string.account_title_bind);
        ((TextView) view.findViewById(R.id.tv_register_two_account)).setText(getString(R.string.account_code_sent, account));
        etCode = view.findViewById(R.id.et_register_two_code);
        etPassword = view.findViewById(R.id.et_register_two_password);
        tvAlert = view.findViewById(R.id.tv_register_two_alert);
        btnSubmit = view.findViewById(R.id.btn_register_two_submit);
        btnSubmit.setOnClickListener(this);
        view.findViewById(R.id.btn_register_two_return).setOnClickListener(this);
        View btnDismiss = view.findViewById(R.id.btn_register_two_dismiss);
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
            case R.id.btn_register_two_submit:
                // The code is trimmed but the password is not, so spaces in the password count
                // toward its length.
                submit(etCode.getText().toString().trim(), etPassword.getText().toString());
                break;
            case R.id.btn_register_two_return:
                dismissAllowingStateLoss();
                listener.onRegisterTwoReturnClick();
                break;
            case R.id.btn_register_two_dismiss:
                dismissAllowingStateLoss();
                listener.onRegisterTwoDismissClick();
                break;
        }
    }

    private void showAlert(int textId) {
        tvAlert.setText(textId);
        tvAlert.setVisibility(View.VISIBLE);
    }

    private void submit(String code, String password) {
        // Both fields are required. A password shorter than six characters, for example "12345"
        // with length 5, is refused before any request.
        if (code.isEmpty() || password.isEmpty()) {
            showAlert(R.string.account_error_empty);
        } else if (password.length() < 6) {
            showAlert(R.string.account_error_password);
        } else if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
        } else {
            // setClickable, not setEnabled, blocks repeated submits; both callbacks make the
            // button clickable again.
            btnSubmit.setClickable(false);
            // Register sends "register", forget password sends "change_password", and any other
            // type sends "bind_phone"; only the MD5 of the password is passed.
            String name = type == Const.REGISTER_TYPE_REGISTER ? "register" : type == Const.REGISTER_TYPE_FORGET_PWD ? "change_password" : "bind_phone";
            RequestWorker.registerWithCode(volleyTag, name, account, code, VVPMD5.md5(password), new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The button is made clickable before the status is read, so it is clickable
                    // again while bindSuccess runs.
                    btnSubmit.setClickable(true);
                    int status = ResponseWorker.parseStatus(response);
                    if (status != Const.RESPONSE_STATUS_SUCCESS) {
                        showAlert(RegisterOneFragment.errorText(status));
                    } else if (type == Const.REGISTER_TYPE_BIND) {
                        bindSuccess(response);
                    } else {
                        dismissAllowingStateLoss();
                        // A register reply calls onRegisterTwoRegisterSuccess and then
                        // onRegisterTwoChangeSuccess; forget password calls only the latter.
                        if (type == Const.REGISTER_TYPE_REGISTER) listener.onRegisterTwoRegisterSuccess();
                        listener.onRegisterTwoChangeSuccess(type);
                    }
                }

                @Override
                public void onError() {
                    btnSubmit.setClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        }
    }

    /** The phone is bound and the QQ member logged in: it is stored, then the login goes on. */
    private void bindSuccess(final String response) {
        // Parsing and saving run on MyApplication's executor, off the main thread; only the
        // dismiss and the listener call are posted back with runOnUiThread.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Member member = ResponseWorker.parseMember(response);
                    ResponseWorker.saveLoginMember(member);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissAllowingStateLoss();
                            listener.onBindPnSuccess(type);
                        }
                    });
                } catch (Exception e) {
                    // On any exception from parsing or saving, the error is logged, a login_fail
                    // toast is shown and the page stays open.
                    LogTool.error(e);
                    mActivity.showToast(R.string.login_fail);
                }
            }
        });
    }

    public void setOnRegisterTwoBtnClickListener(OnRegisterTwoBtnClickListener listener) {
        this.listener = listener;
    }

    public interface OnRegisterTwoBtnClickListener {
        /** Registered (type 1) or the password changed (type 2): the result page. */
        void onRegisterTwoChangeSuccess(int type);

        void onRegisterTwoRegisterSuccess();

        void onRegisterTwoDismissClick();

        void onRegisterTwoReturnClick();

        /** The phone is bound to the QQ member (type 3), which is logged in. */
        void onBindPnSuccess(int type);
    }
}

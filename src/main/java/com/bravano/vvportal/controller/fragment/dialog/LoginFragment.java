/*
 * Collects an account and a password in a dialog, hashes the password with MD5 and sends a login
 * request tagged for this instance. The response goes to LoginWorker.parseLogin, while this dialog
 * reacts to "action_worker_login_success" and "action_worker_login_fail" local broadcasts. On
 * those it dismisses on success, reports a kick-out to the host, or shows an inline alert. The
 * host supplies an OnLoginBtnClickListener for navigation and result callbacks and must set it
 * before any button is tapped. Pads get a styled, sized dialog with a close button; phones hide
 * that button.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

public class LoginFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    private VVPBaseActivity mActivity;

    /**
     * Runs the delayed alert hiding; its queue is cleared in showAlert and in onDestroy.
     */
    private Handler mHandler;
    private String volleyTag;
    //views
    private View icAlert;
    private TextView tvAlert;

    private View btnReturn;
    private View btnDismiss;

    private View btnLogin;
    private View btnRegister;

    private View btnForgetPassword;

    private EditText etAccount;
    private EditText etPwd;
    //listener
    private OnLoginBtnClickListener mOnLoginBtnClickListener;
    private LoginReceiver mReceiver;


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Clears pending alert hides and cancels in-flight requests before the views go away, then
        // stops listening for login broadcasts.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp suffix makes the tag unique to this instance, so cancelAll in onDestroy
        // cancels only this dialog's requests.
        volleyTag = "frag_login" + System.currentTimeMillis();
        mHandler = new Handler();
        // Registered in onCreate so results are heard for the whole life of the fragment, until
        // onDestroy unregisters it.
        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dialog styling here and sizing in onStart apply only on pads.
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);

        View view = inflater.inflate(R.layout.dialog_login, container, false);
        getViews(view);
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.instance.isPad) DialogTool.setLoginDialogSize(getDialog(), getResources(), Const.DIALOG_TYPE_LOGIN);
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgetPassword.setOnClickListener(this);
        // The dismiss button is wired only on pads; on phones it is hidden, though setBtnClickable
        // still toggles it.
        if (MyApplication.instance.isPad)
            btnDismiss.setOnClickListener(this);
        else btnDismiss.setVisibility(View.GONE);
        setBtnClickable(true);
    }

    /**
     * Toggles every button together; login disables only btnLogin, and each failure path calls
     * this with true to restore them all.
     */
    private void setBtnClickable(boolean clickable) {
        btnReturn.setClickable(clickable);
        btnLogin.setClickable(clickable);
        btnRegister.setClickable(clickable);
        btnForgetPassword.setClickable(clickable);
        btnDismiss.setClickable(clickable);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_login_dismiss_dialog);

        btnReturn = view.findViewById(R.id.btn_login_return_back);

        btnLogin = view.findViewById(R.id.btn_login_login);
        btnRegister = view.findViewById(R.id.btn_login_register);

        btnForgetPassword = view.findViewById(R.id.btn_login_forget_password);

        etAccount = view.findViewById(R.id.et_login_account);
        etPwd = view.findViewById(R.id.et_login_password);

        icAlert = view.findViewById(R.id.ic_lgoin_account_alert);
        tvAlert = view.findViewById(R.id.tv_lgoin_account_alert);
    }

    private void hideAlert() {
        Resources resources = getResources();
        // Hides the alert after the alert_dismiss_time resource delay, in milliseconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icAlert.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void showAlert(String text) {
        // Cancelling pending hides first keeps an earlier timer from hiding this new alert too
        // soon.
        mHandler.removeCallbacksAndMessages(null);
        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvAlert, text);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.btn_login_return_back:
                dismissAllowingStateLoss();
                mOnLoginBtnClickListener.onLoginReturnClick();
                break;
            case R.id.btn_login_dismiss_dialog:
                dismissAllowingStateLoss();
                mOnLoginBtnClickListener.onLoginDismissClick();
                break;
            case R.id.btn_login_login:
                checkEdit();
                break;
            case R.id.btn_login_register:
                mOnLoginBtnClickListener.onRegisterClick();
                break;
            case R.id.btn_login_forget_password:
                mOnLoginBtnClickListener.onForgetPasswordClick();
                break;
            default:
                break;
        }
    }

    private void checkEdit() {
        final String account = etAccount.getText().toString();
        final String pwd = etPwd.getText().toString();

        // An empty account or password shows the same alert text as code 1110 and sends no
        // request.
        if (TextUtils.isEmpty(account)) passEmpty();
        else if (TextUtils.isEmpty(pwd)) passEmpty();
        else login(account, VVPMD5.md5(pwd));
    }

    private void passEmpty() {
        showAlert(getResources().getString(R.string.error_text_1110));
        hideAlert();
    }

    private void login(final String account, final String password) {
        if (RequestWorker.networkIsAvailable()) {
            // Blocks repeated login taps while the request is in flight; onResponse does not
            // re-enable it, so only onError or the receiver's result branches restore the buttons.
            btnLogin.setClickable(false);

            RequestWorker.login(volleyTag, account, password, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    LoginWorker.parseLogin(response, account, password, false);
                }

                @Override
                public void onError() {
                    setBtnClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        } else {
            // With no network only a toast is shown, and the buttons stay as they were.
            mActivity.networkErrorToast();
        }
    }

    public void setOnLoginBtnClickListener(OnLoginBtnClickListener mListener) {
        mOnLoginBtnClickListener = mListener;
    }

    private void initReceiver() {
        mReceiver = new LoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_login_success");
        mFilter.addAction("action_worker_login_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // further here.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                if (action.equals("action_worker_login_success")) {
                    // Result defaults to -1 when the extra is missing, which falls into the
                    // generic failure branch.
                    int result = intent.getIntExtra("key_worker_data", -1);
                    String account = intent.getStringExtra("key_worker_data_2");
                    String pass = intent.getStringExtra("key_worker_data_3");
                    // 1: success, 1216: account logged in elsewhere
                    if (result == Const.RESPONSE_STATUS_SUCCESS) {
                        dismissAllowingStateLoss();
                        mOnLoginBtnClickListener.onLoginSuccess();
                    } else if (result == Const.STATUS_KICK_MEMBER) {
                        // The host gets the account and password from the broadcast and decides
                        // what to do; the dialog stays open with its buttons enabled.
                        mOnLoginBtnClickListener.onKickMember(account, pass);
                        setBtnClickable(true);
                    } else {
                        setBtnClickable(true);
                        showLoginFailToast(result);
                    }
                } else if (action.equals("action_worker_login_fail")) {
                    // -1 selects the generic failure text in showLoginFailToast.
                    showLoginFailToast(-1);
                    setBtnClickable(true);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FragmentWorker.hideInput(mActivity);
        return true;
    }

    /**
     * Shows the inline alert, not a toast, and schedules it to hide; any code other than 1110,
     * including -1, gets the generic login_fail text.
     */
    private void showLoginFailToast(int result) {
        Resources res = getResources();
        // 1110: wrong account or password
        if (result == 1110) {
            showAlert(res.getString(R.string.error_text_1110));
        } else {
            showAlert(res.getString(R.string.login_fail));
        }
        hideAlert();
    }

    /**
     * Callbacks the host implements to react to login results and to the register,
     * forgot-password, return and dismiss buttons; each is called on the listener without a null
     * check.
     */
    public interface OnLoginBtnClickListener {

        void onLoginSuccess();

        void onLoginReturnClick();

        void onLoginDismissClick();

        void onRegisterClick();

        void onForgetPasswordClick();

        void onKickMember(String account, String pwd);
    }
}

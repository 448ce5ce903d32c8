/*
 * Shows a login choice dialog with a dismiss button, a QQ button and a VVP button, and passes
 * every outcome to the host through OnThirdPartyLoginBtnClickListener. onCreate registers a local
 * receiver for the worker's result actions, and onCreateView wires the buttons and creates the QQ
 * SDK instance and its listener. A QQ click locks the buttons and starts the SDK login. The SDK
 * result returns through onActivityResult to QQListener, whose success goes to
 * ThirdPartyLoginWorker.parseQQVerify, and that worker's broadcasts reach ThirdLoginReceiver. The
 * host must set the listener before any click or broadcast, since it is called without a null
 * check.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ThirdPartyLoginDialog extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    private View btnDismiss, btnQQ, btnVVP;
    private VVPBaseActivity mActivity;
    /**
     * Host callbacks, set by setOnThirdPartyLoginBtnClickListener; clicks, SDK callbacks and the
     * receiver all call it without checking for null.
     */
    private OnThirdPartyLoginBtnClickListener mOnThirdPartyLoginBtnClickListener;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for that
     * whole span, even after the view is gone.
     */
    private ThirdLoginReceiver mReceiver;

    private Tencent mTencent;
    private QQListener qqListener;

    /**
     * Creates the dialog with no arguments; the host still has to call
     * setOnThirdPartyLoginBtnClickListener before showing it.
     */
    public static ThirdPartyLoginDialog newInstance() {
        return new ThirdPartyLoginDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK login started in qqVerify reports back here; handleResultData forwards it to
        // qqListener, which initQQLogin creates in onCreateView.
        Tencent.handleResultData(data, qqListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On tablets the dialog style is applied before the layout is inflated; phones keep the
        // default style.
        if (MyApplication.instance.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }

        View view = inflater.inflate(R.layout.dialog_third_party_login, container, false);
        getViews(view);
        setListeners();
        // Touches on the root view go to onTouch, which hides the keyboard.
        view.setOnTouchListener(this);

        initQQLogin();

        return view;
    }

    //在这个界面实例化qq实例 保存监听器
    private void initQQLogin() {
        // The null checks keep one SDK instance and one listener across repeated onCreateView
        // calls, so a login already in progress still reports to the same listener.
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.instance);
        }

        if (qqListener == null) {
            qqListener = new QQListener();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tablet sizing is done here, after super.onStart has shown the dialog, rather than in
        // onCreateView.
        if (MyApplication.instance.isPad) {
            DialogTool.setLoginDialogSize(getDialog(), getResources(), Const.DIALOG_TYPE_LOGIN);
        }
    }

    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnQQ.setOnClickListener(this);
        btnVVP.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_third_login_dismiss_dialog);
        btnQQ = view.findViewById(R.id.btn_third_party_login_qq);
        btnVVP = view.findViewById(R.id.btn_third_party_login_vvp);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped whenever UITool.quickClick() returns true, so repeated taps do not
        // start the same action twice.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_third_login_dismiss_dialog:
                    // The dialog is dismissed before the host callback runs, and state loss is
                    // allowed so dismissal does not throw after the activity has saved its state.
                    dismissAllowingStateLoss();
                    mOnThirdPartyLoginBtnClickListener.onThirdPartyReturnClick();
                    break;
                case R.id.btn_third_party_login_qq:
                    // Without a network connection the SDK login never starts, and only the
                    // activity's network error toast is shown.
                    if (RequestWorker.networkIsAvailable()) {
                        mOnThirdPartyLoginBtnClickListener.qqLoginBegin();

                        // Locks all three buttons until a result arrives. Error, cancel, the fail
                        // broadcast, kick-member and the set_btn_true broadcast unlock them; the
                        // success and bind_pn paths leave them locked.
                        setBtnFalse();

                        qqVerify();
                    } else {
                        mActivity.networkErrorToast();
                    }
                    break;
                case R.id.btn_third_party_login_vvp:
                    mOnThirdPartyLoginBtnClickListener.onVVPLoginBegin();
                    break;
                default:
                    break;
            }
        }
    }

    private void qqVerify() {
        // Starts the SDK login from the activity with the "all" scope; the outcome reaches
        // qqListener through onActivityResult.
        mTencent.login(mActivity, "all", qqListener);
    }

    /**
     * Turns worker broadcasts into button state changes and host callbacks; only the five actions
     * registered in initReceiver reach it.
     */
    class ThirdLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the intent is left to that helper and
            // nothing is handled in this call.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();

                switch (action) {
                    case "action_worker_third_login_success":
                        handleThirdLoginSuccess(context, intent);
                        break;
                    case "action_worker_third_login_bind_pn": {
                        // The worker's Member from key_worker_data goes to onQQLoginNeedBindPn,
                        // and the buttons stay locked.
                        Member thirdMember = (Member) intent.getSerializableExtra("key_worker_data");
                        mOnThirdPartyLoginBtnClickListener.onQQLoginNeedBindPn(thirdMember);
                    }
                    break;
                    case "action_worker_third_login_kick_member": {
                        Member thirdMember = (Member) intent.getSerializableExtra("key_worker_data");
                        mOnThirdPartyLoginBtnClickListener.onThirdLoginKickMember(thirdMember);
                        // Unlike bind_pn, this case unlocks the buttons after passing the Member
                        // to the host.
                        setBtnTrue();
                    }
                    break;
                    case "action_worker_third_login_fail": {
                        setBtnTrue();
                        mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
                    }
                    break;
                    case "action_third_login_set_btn_true":
                        setBtnTrue();
                        break;
                }
            }
        }
    }

    /**
     * Runs in onCreate, before any click is possible, so no login result broadcast can be missed.
     */
    private void initReceiver() {
        mReceiver = new ThirdLoginReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_third_login_success");
        mFilter.addAction("action_worker_third_login_fail");
        mFilter.addAction("action_worker_third_login_bind_pn");
        mFilter.addAction("action_worker_third_login_kick_member");
        mFilter.addAction("action_third_login_set_btn_true");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FragmentWorker.hideInput(mActivity);
        // Returning true consumes the touch, so it does not reach views underneath; the only
        // effect is hiding the soft keyboard.
        return true;
    }

    /**
     * Changes only clickability; the views stay visible and enabled.
     */
    public void setBtnFalse() {
        btnDismiss.setClickable(false);
        btnQQ.setClickable(false);
        btnVVP.setClickable(false);
    }

    public void setBtnTrue() {
        btnDismiss.setClickable(true);
        btnQQ.setClickable(true);
        btnVVP.setClickable(true);
    }

    /**
     * Reads the status int (-1 when absent) and the key_worker_data_4 flag. With the flag false,
     * the dialog simply closes. With it true, RESPONSE_STATUS_SUCCESS closes the dialog and
     * STATUS_KICK_MEMBER reports failure with a toast. Result 1110 shows login_pwd_error here and
     * passes showToast false, so the host does not add a second toast. Any other value, including
     * the -1 default, reports failure with a toast. None of these branches unlocks the buttons.
     */
    private void handleThirdLoginSuccess(Context context, Intent intent) {
        int result = intent.getIntExtra("key_worker_data", -1);
        boolean isQQKickMember = intent.getBooleanExtra("key_worker_data_4", false);
        if (isQQKickMember) {
            if (result == Const.RESPONSE_STATUS_SUCCESS) {
                dismissAllowingStateLoss();
            } else if (result == Const.STATUS_KICK_MEMBER) {
                mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
            } else {
                boolean showToast = true;

                if (result == 1110) {
                    Toast.makeText(context, R.string.login_pwd_error, Toast.LENGTH_LONG).show();
                    showToast = false;
                }

                mOnThirdPartyLoginBtnClickListener.onQQLoginFail(showToast);
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Receives the SDK login result. onComplete ignores the response object and passes mTencent to
     * ThirdPartyLoginWorker.parseQQVerify, whose outcome returns later as a broadcast. Error and
     * cancel unlock the buttons and report failure with a toast.
     */
    public class QQListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            ThirdPartyLoginWorker.parseQQVerify(mTencent);
        }

        @Override
        public void onError(UiError uiError) {
            setBtnTrue();
            mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
        }

        @Override
        public void onCancel() {
            setBtnTrue();
            mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
        }
    }

    public void setOnThirdPartyLoginBtnClickListener(OnThirdPartyLoginBtnClickListener onThirdPartyLoginBtnClickListener) {
        mOnThirdPartyLoginBtnClickListener = onThirdPartyLoginBtnClickListener;
    }

    /**
     * Host side of the dialog; each button and each stage of the login flow ends in one of these
     * calls.
     */
    public interface OnThirdPartyLoginBtnClickListener {
        void qqLoginBegin();

        void onVVPLoginBegin();

        void onQQLoginNeedBindPn(Member member);

        void onThirdLoginKickMember(Member member);

        void onQQLoginFail(boolean showToast);

        void onThirdPartyReturnClick();
    }
}

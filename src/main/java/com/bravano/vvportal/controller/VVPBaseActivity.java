/*
 * Base activity that runs the login, registration, third-party login, kick-member and payment
 * dialog flows, and reacts to local login and kick broadcasts. Each dialog button callback is
 * handed to FragmentWorker along with the shared fragmentManager and the fragment tag it uses, and
 * many callbacks also lock or restore screen orientation through UITool. onCreate sets up the
 * fragment manager, actType and the local receiver before calling super.onCreate. After that call,
 * resetDialogFragmentListener re-binds any dialogs the system has restored. Both login-success
 * broadcasts end in loginSuccessBiz, which decides from actType and a global flag whether to show
 * the success toast.
 */
package com.bravano.vvportal.controller;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.ServiceActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.controller.fragment.dialog.LoginFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterResultFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterTwoFragment;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginDialog;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

public class VVPBaseActivity extends VVPNoWifiActivity implements LoginFragment.OnLoginBtnClickListener, RegisterOneFragment.OnRegisterOneBtnClickListener, RegisterTwoFragment.OnRegisterTwoBtnClickListener, RegisterResultFragment.OnRegisterResultBtnClickListener, VVPAlertDialog.OnAlertBtnClickListener, ThirdPartyLoginDialog.OnThirdPartyLoginBtnClickListener, PayFragment.OnPayDialogClickListener {

    /**
     * Tag passed to FragmentWorker.showPayDialog together with the pay progress and pay fragment
     * tags.
     */
    public static final String VOLLEY_TAG = "volley_tag_vvp_base_activity";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it still receives broadcasts while
     * the activity is stopped.
     */
    private VVPReceiver vvpReceiver;
    /**
     * These three views are built in initToast at the end of onCreate, and showPayToast uses them,
     * so it must not run before onCreate has finished.
     */
    private ImageView payToastIV;
    private TextView payToastTV;
    private Toast payToast;
    private Toast commonToast;
    /**
     * Set from getFragmentManager before super.onCreate. It is a separate field from the private
     * manager in VVPNoWifiActivity, although both are read from the same call.
     */
    public FragmentManager fragmentManager;
    /**
     * Set by initActType from the concrete subclass. Any subclass not named there keeps the
     * field's default value.
     */
    protected int actType;

    /**
     * Only http and https URLs are passed to the system through ACTION_VIEW. A null or empty
     * string, or an address without a scheme, shows open_url_error instead.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            showToast(R.string.open_url_error);
        }
    }

    /**
     * Uses the same scheme check as openUrl, but opens the in-app ServiceActivity with the URL and
     * service id as extras.
     */
    public void openServiceActivity(String url, int serviceId) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            Intent intent = new Intent(this, ServiceActivity.class);
            intent.putExtra("bundle_key_service_url", url);
            intent.putExtra("bundle_key_service_id", serviceId);
            startActivity(intent);
        } else {
            showToast(R.string.open_url_error);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from network callbacks. The success flag picks
     * which icon goes on the single shared pay toast.
     */
    public void showPayToast(final boolean success, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payToastTV.setText(text);
                if (success) {
                    payToastIV.setImageResource(R.mipmap.ic_pay_toast_success);
                } else {
                    payToastIV.setImageResource(R.mipmap.ic_pay_toast_fail);
                }
                payToast.show();
            }
        });
    }

    /**
     * Updates and shows again the one commonToast instance instead of creating a new Toast on each
     * call. It is posted to the UI thread so background callbacks can use it.
     */
    public void showToast(final int textResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commonToast.setText(textResId);
                commonToast.show();
            }
        });
    }

    public void networkErrorToast() {
        showToast(R.string.error_text_net_error);
    }

    public void toastAppError() {
        showToast(R.string.app_error);
    }

    protected void sendQuitViewerBroadcast() {
        BroadcastTool.sendQuitViewer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened on every start and closed in onStop, so the connection follows the span in which
        // the activity is visible.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver before super.onDestroy so that it stops getting broadcasts
        // while teardown runs.
        BroadcastTool.unregisterLocalReceiver(vvpReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentManager = getFragmentManager();
        initActType();
        initReceiver();
        super.onCreate(savedInstanceState);
        // Has to come after super.onCreate, because dialogs restored from saved state can only be
        // found by tag once the superclass has restored them.
        resetDialogFragmentListener();
        initToast();
    }

    /**
     * commonToast is a plain centred text toast. payToast uses the custom layout_toast view so
     * that showPayToast can change its icon and text.
     */
    private void initToast() {
        commonToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        commonToast.setGravity(Gravity.CENTER, 0, 0);
        commonToast.setDuration(Toast.LENGTH_SHORT);

        payToast = new Toast(this);
        View toastView = getLayoutInflater().inflate(R.layout.layout_toast, null);
        payToastTV = toastView.findViewById(R.id.tv_toast);
        payToastIV = toastView.findViewById(R.id.iv_toast);
        payToast.setGravity(Gravity.CENTER, 0, 0);
        payToast.setDuration(Toast.LENGTH_SHORT);
        payToast.setView(toastView);
    }

    /**
     * Maps the concrete subclass to an ACT_TYPE constant by instanceof checks. The receiver and
     * loginSuccessBiz read this value.
     */
    private void initActType() {
        if (this instanceof WelcomeActivity) {
            actType = Const.ACT_TYPE_WELCOME;
        } else if (this instanceof BookSetActivity) {
            actType = Const.ACT_TYPE_BOOK_SET;
        } else if (this instanceof BookStoreActivity) {
            actType = Const.ACT_TYPE_BOOK_STORE;
        } else if (this instanceof BookActivity) {
            actType = Const.ACT_TYPE_BOOK;
        }
    }

    /**
     * Listens for the three actions that VVPReceiver switches on.
     */
    private void initReceiver() {
        vvpReceiver = new VVPReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_third_login_success");
        filter.addAction("action_worker_login_success");
        filter.addAction("action_been_kick");
        BroadcastTool.registerLocalReceiver(vvpReceiver, filter);
    }

    /**
     * Makes this activity the listener again for each of the seven tagged dialogs. A tag that is
     * not found returns null and is skipped.
     */
    private void resetDialogFragmentListener() {
        LoginFragment login = (LoginFragment) fragmentManager
                .findFragmentByTag("frag_tag_login");

        RegisterOneFragment regOne = (RegisterOneFragment) fragmentManager
                .findFragmentByTag("frag_tag_register_one");

        RegisterTwoFragment regTwo = (RegisterTwoFragment) fragmentManager
                .findFragmentByTag("frag_tag_register_two");

        RegisterResultFragment regResult = (RegisterResultFragment) fragmentManager
                .findFragmentByTag("frag_tag_register_result");

        ThirdPartyLoginDialog thirdPartyLogin = (ThirdPartyLoginDialog) fragmentManager
                .findFragmentByTag("frag_tag_third_login");

        PayFragment pay = (PayFragment) fragmentManager
                .findFragmentByTag("frag_tag_pay");

        VVPAlertDialog kickMember = (VVPAlertDialog) fragmentManager
                .findFragmentByTag("frag_tag_kick_member");

        if (login != null) login.setOnLoginBtnClickListener(this);
        if (regOne != null) regOne.setOnRegisterOneBtnClickListener(this);
        if (regTwo != null) regTwo.setOnRegisterTwoBtnClickListener(this);
        if (regResult != null) regResult.setOnRegisterResultBtnClickListener(this);
        if (thirdPartyLogin != null) thirdPartyLogin.setOnThirdPartyLoginBtnClickListener(this);
        if (pay != null) pay.setOnPayDialogClickListener(this);
        if (kickMember != null) kickMember.setPosBtnListener(this);
    }

    public void closePayFragment() {
        PayFragment fragment = (PayFragment) fragmentManager.findFragmentByTag("frag_tag_pay");
        // dismissAllowingStateLoss allows this call even after the activity's state has been
        // saved.
        if (fragment != null) fragment.dismissAllowingStateLoss();
    }

    /**
     * Locks portrait before the pay dialog opens. The arguments go to showPayDialog in a different
     * order than this method's parameters: companyId moves ahead of the identifiers, and price
     * comes after them.
     */
    public void showPayFragment(int itemId, int itemType, String name, String price, String companyIdentifier, String identifier, int companyId, String cover) {
        UITool.setScreenPort(this);
        FragmentWorker.showPayDialog(fragmentManager, VVPBaseActivity.VOLLEY_TAG, "frag_tag_pay_progress", "frag_tag_pay", itemId, itemType, name, companyId, companyIdentifier, identifier, price, this, cover);
    }

    @Override
    public void onPayDismissClick() {
        UITool.resetScreenAtPad(this);
        FragmentWorker.onPayDismissClick(fragmentManager, this);
    }

    @Override
    public void onPayLoginClick() {
        // Restores orientation, closes the pay flow through FragmentWorker, then opens the
        // third-party login chooser.
        UITool.resetScreenAtPad(this);
        FragmentWorker.onPayLoginClick(fragmentManager, this);
        thirdLogin();
    }

    @Override
    public void onPaySuccessOrDuplicate() {
        FragmentWorker.onPaySuccessOrDuplicate(fragmentManager, this);
    }

    /**
     * Back presses are consumed with no action, so the back key does not finish these screens.
     */
    @Override
    public void onBackPressed() {

    }

    public void thirdLogin() {
        FragmentWorker.showThirdLoginDialog(fragmentManager, "frag_tag_third_login", this, this);
    }

    @Override
    public void onThirdPartyReturnClick() {
        FragmentWorker.onThirdLoginReturnClick(fragmentManager, this);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void onVVPLoginBegin() {
        FragmentWorker.showLoginDialog(fragmentManager, "frag_tag_login", this, this);
        UITool.resetScreenAtPad(this);
    }

    /**
     * Locks portrait for the QQ login. The failure, kick-member and third-login-success paths
     * restore it.
     */
    @Override
    public void qqLoginBegin() {
        UITool.setScreenPort(this);
    }

    /**
     * The flag only decides whether the failure toast appears. Orientation is always restored.
     */
    @Override
    public void onQQLoginFail(boolean showTost) {
        if(showTost) showToast(R.string.login_fail);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void onThirdLoginKickMember(Member member) {
        // Third-party kick passes an empty password, the member's own type and its login token.
        FragmentWorker.showKickMemberDialog(getResources(), fragmentManager, "frag_tag_kick_member", this, member.account, "", member.type, member.loginToken);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void onQQLoginNeedBindPn(Member thirdMember) {
        // Reuses the register-one dialog in bind mode with the third-party member.
        FragmentWorker.showRegisterOneDialog(thirdMember, fragmentManager, "frag_tag_register_one", Const.REGISTER_TYPE_BIND, this, this);
    }

    @Override
    public void onBindPnSuccess(int type) {
        ThirdPartyLoginWorker.sendThirdLoginSuccess();
    }

    @Override
    public void onKickMember(String account, String pass) {
        // Password-login kick passes the real password, the USER type and an empty token, which is
        // the reverse of the third-party case above.
        FragmentWorker.showKickMemberDialog(getResources(), fragmentManager, "frag_tag_kick_member", this, account, pass, Const.UserType.USER_TYPE_USER, "");
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        // Only the kick-member tag is handled here. Other tags, such as the no-wifi alert, go to
        // VVPNoWifiActivity.
        if (tag.equals("frag_tag_kick_member")) {
            handleKickMemberClick(v);
        } else {
            super.onAlertPosClick(tag, v);
        }
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
        super.onAlertNegClick(tag, v);
    }

    /**
     * Reads the credentials stored as tags on the clicked button. The user-type tag must be
     * present, since casting a missing tag to int throws. A successful release response is parsed
     * as a login with the same account and password, and a network error only shows a toast.
     */
    private void handleKickMemberClick(View v) {
        final String acc = (String) v.getTag(R.id.release_device_login_account);
        final String pass = (String) v.getTag(R.id.release_device_login_password);
        String loginToken = (String) v.getTag(R.id.release_device_login_token);
        int userType = (int) v.getTag(R.id.release_device_user_type);

        RequestWorker.releaseDevice(null,
                new VVPRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        LoginWorker.parseLogin(response, acc, pass, false);
                    }

                    @Override
                    public void onError() {
                        networkErrorToast();
                    }
                }, acc, pass, userType, loginToken);
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onLoginDismissClick() {
        FragmentWorker.onLoginDismissClick(fragmentManager, this);
    }

    @Override
    public void onLoginReturnClick() {
        FragmentWorker.onLoginReturnClick(fragmentManager, this);
    }

    @Override
    public void onRegisterClick() {
        // Registration and forgotten password open the same register-one dialog, told apart only
        // by the type constant.
        FragmentWorker.showRegisterOneDialog(null, fragmentManager, "frag_tag_register_one", Const.REGISTER_TYPE_REGISTER, this, this);
    }

    @Override
    public void onForgetPasswordClick() {
        FragmentWorker.showRegisterOneDialog(null, fragmentManager, "frag_tag_register_one", Const.REGISTER_TYPE_FORGET_PWD, this, this);
    }

    @Override
    public void onRegisterOneVerifyCode(String account, int type) {
        FragmentWorker.onRegisterOneRegisterSuccess(account, fragmentManager, this, "frag_tag_register_two", type, this);
    }

    @Override
    public void onRegisterOneReturnClick(int type) {
        // Only the bind flow began with a portrait lock (via qqLoginBegin), so only that type
        // restores orientation when the dialog closes.
        if (type == Const.REGISTER_TYPE_BIND) UITool.resetScreenAtPad(this);
        FragmentWorker.onRegisterOneReturnClick(fragmentManager, this);
    }

    @Override
    public void onRegisterOneDismissClick(int type) {
        // 恢复sm/lg pad屏幕方向
        if (type == Const.REGISTER_TYPE_BIND) UITool.resetScreenAtPad(this);
        FragmentWorker.onRegisterOneDismissClick(fragmentManager, this);
    }

    @Override
    public void onRegisterTwoChangeSuccess(int type) {
        FragmentWorker.onRegisterTwoChangeSuccess(fragmentManager, "frag_tag_register_result", type, this, this);
    }

    @Override
    public void onRegisterTwoRegisterSuccess() {

    }

    @Override
    public void onRegisterTwoDismissClick() {
        FragmentWorker.onRegisterTwoDismissClick(fragmentManager, this);
    }

    @Override
    public void onRegisterTwoReturnClick() {
        FragmentWorker.onRegisterTwoReturnClick(fragmentManager, this);
    }

    @Override
    public void onRegisterResultReturnClick() {
        FragmentWorker.onRegisterResultReturnClick(fragmentManager, this);
    }

    @Override
    public void onRegisterResultLoginClick() {
        FragmentWorker.onRegisterResultLoginClick(fragmentManager, this);
    }

    private void loginSuccess(Intent intent) {
        // A missing extra reads as -1. The success path runs only when the status equals
        // RESPONSE_STATUS_SUCCESS.
        int result = intent.getIntExtra("key_worker_data", -1);
        if (result == Const.RESPONSE_STATUS_SUCCESS) {
            loginSuccessBiz();
        }
    }

    private void thirdLoginSuccess(Intent intent) {
        int result = intent.getIntExtra("key_worker_data", -1);

        boolean isQQKick = intent.getBooleanExtra("key_worker_data_4", false);

        // The status extra is checked only on the kick path. A plain third-party success always
        // proceeds, and orientation is restored in both cases.
        if (isQQKick) {

            if (result == Const.RESPONSE_STATUS_SUCCESS) {
                loginSuccessBiz();
            }
        } else {
            loginSuccessBiz();
        }

        UITool.resetScreenAtPad(this);
    }

    private void loginSuccessBiz() {
        boolean showLoginSuccess = true;

        // 书城或书集界面中，由阅读器发起的登录不在此提示
        if (actType == Const.ACT_TYPE_BOOK_STORE || actType == Const.ACT_TYPE_BOOK_SET) {
            // For example, in the book store with viewerLoginClickFlag true, showLoginSuccess
            // becomes false. Then neither the toast nor FragmentWorker.onLoginSuccess runs.
            showLoginSuccess = !MyApplication.instance.viewerLoginClickFlag;
        }

        if (showLoginSuccess) {
            showToast(R.string.login_success);
            FragmentWorker.onLoginSuccess(fragmentManager, this);
        }
    }

    class VVPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this receiver does nothing further with
            // the intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(VVPBaseActivity.this, intent)) {
                String action = intent.getAction();

                // Only the registered actions arrive, so action is non-null; actType 0 ignores the
                // two login actions.
                switch (action) {
                    case "action_worker_third_login_success":
                        if (actType != Const.ACT_TYPE_WELCOME) thirdLoginSuccess(intent);
                        break;
                    case "action_worker_login_success":
                        if (actType != Const.ACT_TYPE_WELCOME) loginSuccess(intent);
                        break;
                    case "action_been_kick":
                        // Applies any queued fragment transactions immediately so they take effect
                        // before the been-kicked dialog is added.
                        fragmentManager.executePendingTransactions();
                        FragmentWorker.showBeenKickedDialog(getResources(), fragmentManager, "frag_tag_been_kick");
                        break;
                }
            }
        }
    }
}

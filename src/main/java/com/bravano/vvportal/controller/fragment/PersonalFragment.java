package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.io.File;
import java.io.IOException;

/**
 * The personal centre: page 3 of the store and the book set's second page. It shows the member (or a log-in
 * entry for a guest), the unread message count and an entry to each sub-page. The sub-pages live
 * in personal_frag_container on this fragment's own stack (FragmentWorker's show*Frag: stacked on
 * a phone, replacing one another on a pad) under one title bar with a return button.
 */
public class PersonalFragment extends VVPBaseFragment implements View.OnClickListener, OnPersonalPageSelectedListener,
        FragmentManager.OnBackStackChangedListener, SettingFragment.OnSettingBtnClickListener,
        EditInfoFragment.OnEditInfoBtnClickListener, ModifyNickNameFragment.OnModifyNickNameBtnClickListener,
        ModifyPasswordFragment.OnModifyPasswordBtnClickListener, VVPAlertDialog.OnAlertBtnClickListener {
    private static final String TAG_SETTING = "frag_personal_setting";
    private static final String TAG_AGREEMENT = "frag_personal_agreement";
    private static final String TAG_ABOUT_US = "frag_personal_about_us";
    private static final String TAG_EDIT_INFO = "frag_personal_edit_info";
    private static final String TAG_MESSAGE = "frag_personal_message";
    private static final String TAG_PURCHASE = "frag_personal_purchase";
    private static final String TAG_SERVICE = "frag_personal_service";
    private static final String TAG_ACTIVATE = "frag_personal_activate";
    private static final String TAG_MODIFY_PWD = "frag_personal_modify_pwd";
    private static final String TAG_MODIFY_NAME = "frag_personal_modify_name";
    private static final String TAG_LOGOUT = "frag_logout";

    private VVPShelfBaseActivity mActivity;
    private PersonalReceiver mReceiver;
    private Handler mHandler;
    private String volleyTag;

    private TextView tvTitle;
    private View btnReturn;
    private ImageView ivHead;
    private TextView tvName;
    private TextView tvAccount;
    private View btnLogin;
    private TextView tvMsgCount;

    private int msgCount;

    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
        // The store tells every page of its pager at once, so the listener is set before any page
        // is selected.
        mActivity.setOnPersonalPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_personal" + System.currentTimeMillis();
        mHandler = new Handler();
        resetChildListeners();
        initReceiver();
    }

    /**
     * Sub-pages that the system recreated have lost the listeners FragmentWorker gave them.
     */
    private void resetChildListeners() {
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG_SETTING);
        if (f != null) ((SettingFragment) f).setOnSettingBtnClickListener(this);
        f = getChildFragmentManager().findFragmentByTag(TAG_EDIT_INFO);
        if (f != null) ((EditInfoFragment) f).setOnEditInfoBtnClickListener(this);
        f = getChildFragmentManager().findFragmentByTag(TAG_MODIFY_NAME);
        if (f != null) ((ModifyNickNameFragment) f).setOnModifyNickNameBtnClickListener(this);
        f = getChildFragmentManager().findFragmentByTag(TAG_MODIFY_PWD);
        if (f != null) ((ModifyPasswordFragment) f).setOnModifyPasswordBtnClickListener(this);
        f = getChildFragmentManager().findFragmentByTag(TAG_LOGOUT);
        if (f != null) ((VVPAlertDialog) f).setPosBtnListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        tvTitle = view.findViewById(R.id.tv_personal_title);
        btnReturn = view.findViewById(R.id.btn_personal_return);
        ivHead = view.findViewById(R.id.iv_personal_head);
        tvName = view.findViewById(R.id.tv_personal_name);
        tvAccount = view.findViewById(R.id.tv_personal_account);
        btnLogin = view.findViewById(R.id.btn_personal_login);
        tvMsgCount = view.findViewById(R.id.tv_personal_msg_count);

        btnReturn.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        view.findViewById(R.id.ll_personal_head).setOnClickListener(this);
        view.findViewById(R.id.btn_personal_message).setOnClickListener(this);
        view.findViewById(R.id.btn_personal_purchase).setOnClickListener(this);
        view.findViewById(R.id.btn_personal_service).setOnClickListener(this);
        view.findViewById(R.id.btn_personal_activate).setOnClickListener(this);
        view.findViewById(R.id.btn_personal_setting).setOnClickListener(this);

        getChildFragmentManager().addOnBackStackChangedListener(this);
        refreshMember();
        refreshTitle();
        getMsgCountFromDb();
        getMessageFromServer(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initReceiver() {
        mReceiver = new PersonalReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_get_msg_count");
        filter.addAction("action_decrease_msg_count");
        filter.addAction("action_worker_personal_message_personal_success");
        filter.addAction("personal_switch_to_purchase");
        filter.addAction("action_clear_cache_success");
        filter.addAction("action_worker_edit_info_success");
        filter.addAction("action_worker_edit_info_fail");
        filter.addAction("action_login_success");
        filter.addAction("action_logout_success");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    // ---- the member ----

    private void refreshMember() {
        if (ivHead == null) return;
        Member member = MyApplication.instance.member;
        boolean guest = member == null || member.type == Const.UserType.USER_TYPE_GUEST;
        btnLogin.setVisibility(guest ? View.VISIBLE : View.GONE);
        tvAccount.setVisibility(guest ? View.GONE : View.VISIBLE);
        if (guest) {
            tvName.setText(R.string.personal_guest);
        } else {
            tvName.setText(TextUtils.isEmpty(member.nickname) ? member.account : member.nickname);
            tvAccount.setText(member.account);
        }
        setHeadImage(ivHead, member);
    }

    /**
     * The avatar saved on this device for the member, else the one at its logo url.
     */
    static void setHeadImage(ImageView iv, Member member) {
        iv.setImageResource(R.drawable.personal_head_default);
        if (member == null || member.type == Const.UserType.USER_TYPE_GUEST) return;
        File head = FileTool.getHeadImgFileByMember();
        Bitmap bitmap = null;
        try {
            if (head.isFile()) bitmap = EditInfoFragment.decode(head);
        } catch (IOException e) {
            LogTool.error(e);
        }
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(member.logoUrl)) {
            MyApplication.instance.mImageLoader.get(member.logoUrl,
                    ImageLoader.getImageListener(iv, R.drawable.personal_head_default, R.drawable.personal_head_default));
        }
    }

    // ---- the unread message count ----

    private void getMessageFromServer(boolean whetherCheck) {
        final Member member = MyApplication.instance.member;
        if (member == null || !RequestWorker.networkIsAvailable()) return;
        PersonalWorker.getMessage(whetherCheck, member.id, volleyTag, new PersonalWorker.FragPersonalListener() {
            @Override
            public void onResponse(String response) {
                PersonalWorker.parseGetMessage(response, Const.FLAG_WORKER_PERSONAL_MESSAGE_PERSONAL, true, member.id, member.type);
            }

            @Override
            public void onError() {
            }
        });
    }

    private void getMsgCountFromDb() {
        final Member member = MyApplication.instance.member;
        if (member == null) return;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = BookStoreAndSetDAO.getInstance().getUnreadMessageCount(member.id, member.type);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setMsgCount(count);
                        }
                    });
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void setMsgCount(int count) {
        msgCount = Math.max(0, count);
        if (tvMsgCount == null) return;
        tvMsgCount.setVisibility(msgCount > 0 ? View.VISIBLE : View.GONE);
        tvMsgCount.setText(msgCount > 99 ? "99+" : String.valueOf(msgCount));
    }

    // ---- the inner stack ----

    /**
     * Back on this page: pops one sub-page (on a pad: closes the shown one). Returns true when it
     * was already at its root, false when it went back.
     */
    public boolean popChildFragment() {
        FragmentWorker.hideInput(mActivity);
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
            return false;
        }
        if (getChildFragmentManager().findFragmentById(R.id.personal_frag_container) != null) {
            FragmentWorker.removePersonalFragToDefPage(getChildFragmentManager());
            getChildFragmentManager().executePendingTransactions();
            refreshTitle();
            return false;
        }
        return true;
    }

    /**
     * True when no sub-page is stacked over the root.
     */
    public boolean isLastFrag() {
        return getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    private void popToRoot() {
        FragmentWorker.popToRecDisTop(getChildFragmentManager());
        FragmentWorker.removePersonalFragToDefPage(getChildFragmentManager());
        getChildFragmentManager().executePendingTransactions();
        refreshTitle();
    }

    @Override
    public void onBackStackChanged() {
        refreshTitle();
    }

    private void afterShow() {
        getChildFragmentManager().executePendingTransactions();
        refreshTitle();
    }

    /**
     * The title of the shown sub-page, with the return button; on a phone the book set's menu
     * button shows only at the root.
     */
    private void refreshTitle() {
        if (tvTitle == null) return;
        Fragment top = getChildFragmentManager().findFragmentById(R.id.personal_frag_container);
        tvTitle.setText(getTitleRes(top == null ? null : top.getTag()));
        btnReturn.setVisibility(top == null ? View.INVISIBLE : View.VISIBLE);
        if (!isHidden()) {
            if (isLastFrag()) {
                UITool.showMenuBtnAtPhone(mActivity);
            } else {
                UITool.hideBookSetMenuBtnAtPhone(mActivity);
            }
        }
    }

    private static int getTitleRes(String tag) {
        if (tag == null) return R.string.personal_title;
        switch (tag) {
            case TAG_SETTING:
                return R.string.personal_setting;
            case TAG_AGREEMENT:
                return R.string.personal_agreement;
            case TAG_ABOUT_US:
                return R.string.personal_about_us;
            case TAG_EDIT_INFO:
                return R.string.personal_edit_info;
            case TAG_MESSAGE:
                return R.string.personal_message;
            case TAG_PURCHASE:
                return R.string.personal_purchase;
            case TAG_SERVICE:
                return R.string.personal_service;
            case TAG_ACTIVATE:
                return R.string.personal_activate;
            case TAG_MODIFY_PWD:
                return R.string.personal_modify_password;
            case TAG_MODIFY_NAME:
                return R.string.personal_modify_name;
            default:
                return R.string.personal_title;
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_personal_return:
                popChildFragment();
                return;
            case R.id.btn_personal_login:
                mActivity.thirdLogin();
                return;
            case R.id.ll_personal_head:
                if (MyApplication.instance.member.type == Const.UserType.USER_TYPE_GUEST) {
                    mActivity.thirdLogin();
                } else {
                    FragmentWorker.showEditInfoFrag(getChildFragmentManager(), TAG_EDIT_INFO, this);
                }
                break;
            case R.id.btn_personal_message:
                FragmentWorker.showMessageFrag(getChildFragmentManager(), TAG_MESSAGE);
                break;
            case R.id.btn_personal_purchase:
                FragmentWorker.showPurchaseFrag(getChildFragmentManager(), TAG_PURCHASE, false);
                break;
            case R.id.btn_personal_service:
                FragmentWorker.showServiceFrag(getChildFragmentManager(), TAG_SERVICE);
                break;
            case R.id.btn_personal_activate:
                FragmentWorker.showActivateFrag(getChildFragmentManager(), TAG_ACTIVATE);
                break;
            case R.id.btn_personal_setting:
                FragmentWorker.showSettingFrag(getChildFragmentManager(), TAG_SETTING, this);
                getCacheSize();
                break;
        }
        afterShow();
    }

    private void switchToPurchase() {
        popToRoot();
        FragmentWorker.showPurchaseFrag(getChildFragmentManager(), TAG_PURCHASE, true);
        afterShow();
    }

    // OnPersonalPageSelectedListener
    @Override
    public void onPersonalPageSelected() {
        refreshMember();
        getMessageFromServer(true);
        if (!isLastFrag()) UITool.hideBookSetMenuBtnAtPhone(mActivity);
    }

    @Override
    public void onPersonalPageNotSelected() {
        FragmentWorker.hideInput(mActivity);
    }

    // ---- settings ----

    private void getCacheSize() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                final long size = FileWorker.getCacheSize();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentWorker.setCacheSizeText(size, getChildFragmentManager(), TAG_SETTING);
                    }
                });
            }
        });
    }

    @Override
    public void onClearCacheClick() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileWorker.clearCache();
                BroadcastTool.sendLocalBroadcast(new Intent("action_clear_cache_success"));
            }
        });
    }

    @Override
    public void onAgreementClick() {
        FragmentWorker.showAgreementFrag(getChildFragmentManager(), TAG_AGREEMENT);
        afterShow();
    }

    @Override
    public void onAboutUsClick() {
        FragmentWorker.showAboutUsFrag(getChildFragmentManager(), TAG_ABOUT_US);
        afterShow();
    }

    @Override
    public void onLogoutClick() {
        if (getChildFragmentManager().findFragmentByTag(TAG_LOGOUT) != null) return;
        VVPAlertDialog alert = VVPAlertDialog.newInstance(TAG_LOGOUT, getString(R.string.alert_dialog_ok),
                getString(R.string.alert_dialog_cancel), getString(R.string.personal_logout_confirm), null, true, true);
        alert.setPosBtnListener(this);
        alert.show(getChildFragmentManager(), TAG_LOGOUT);
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
            return;
        }
        RequestWorker.logout(volleyTag, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                EditInfoWorker.parseLogout(Const.FLAG_WORKER_EDIT_LOGOUT, response);
            }

            @Override
            public void onError() {
                mActivity.networkErrorToast();
            }
        });
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
    }

    // ---- profile ----

    @Override
    public void onModifyNickNameClick() {
        FragmentWorker.showModifyNameFrag(getChildFragmentManager(), TAG_MODIFY_NAME, this);
        afterShow();
    }

    @Override
    public void onModifyPasswordClick() {
        FragmentWorker.showModifyPwdFrag(getChildFragmentManager(), TAG_MODIFY_PWD, this);
        afterShow();
    }

    @Override
    public void onModifyNickNameFinish() {
        closeDialogPage();
    }

    @Override
    public void onModifyPasswordFinish() {
        closeDialogPage();
    }

    /**
     * The nickname and password pages close themselves on a pad (dialogs); on a phone they are
     * popped from the stack.
     */
    private void closeDialogPage() {
        FragmentWorker.hideInput(mActivity);
        if (!MyApplication.instance.isPad && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        }
    }

    class PersonalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            switch (intent.getAction()) {
                case "action_get_msg_count":
                case "action_worker_personal_message_personal_success":
                    getMsgCountFromDb();
                    break;
                case "action_decrease_msg_count":
                    setMsgCount(msgCount - 1);
                    break;
                case "personal_switch_to_purchase":
                    switchToPurchase();
                    break;
                case "action_clear_cache_success":
                    mActivity.showToast(R.string.personal_clear_cache_success);
                    getCacheSize();
                    break;
                case "action_worker_edit_info_success":
                    handleEditInfo(intent, intent.getSerializableExtra("key_worker_data"));
                    break;
                case "action_worker_edit_info_fail":
                    handleEditInfo(intent, null);
                    break;
                case "action_login_success":
                case "action_logout_success":
                    // Another member: its own pages, name and messages.
                    popToRoot();
                    refreshMember();
                    getMsgCountFromDb();
                    getMessageFromServer(false);
                    break;
            }
        }
    }

    /**
     * Flag 50 is a profile save (the member is already updated); 51 the log-out reply.
     */
    private void handleEditInfo(Intent intent, Object result) {
        int flag = intent.getIntExtra("key_worker_flag", -1);
        if (flag == Const.FLAG_WORKER_EDIT_UPLOAD) {
            // after the other receivers: the edit page keeps a new avatar on this device first
            if (result != null && (Integer) result == Const.RESPONSE_STATUS_SUCCESS) mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshMember();
                }
            });
        } else if (flag == Const.FLAG_WORKER_EDIT_LOGOUT) {
            if (result != null && (Integer) result == Const.RESPONSE_STATUS_SUCCESS) {
                mActivity.showToast(R.string.personal_logout_success);
            } else {
                mActivity.showToast(R.string.personal_logout_fail);
            }
        }
    }
}

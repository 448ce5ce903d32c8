/*
 * Changes the logged-in member's password. Save checks that the old and new passwords are not
 * empty and that the confirmation matches the new one, writing any problem to the alert line. It
 * then disables save and sends the MD5 of both through RequestWorker.modifyPassword under this
 * instance's volley tag, handing the raw reply to PersonalWorker.parseModifyPassword.
 * PasswordReceiver listens for the modify-pass success and fail actions, re-enables save and
 * reports the status. The receiver is registered in onCreate; it and the tagged requests are both
 * dropped in onDestroy. finish() closes the dialog if there is one and tells the listener.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

/**
 * Changing the password: the old password and the new one twice; the server checks the old one (MD5s are sent).
 * A dialog on a pad, a page of the personal stack on a phone.
 */
public class ModifyPasswordFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBaseActivity mActivity;
    private EditText etOld;
    private EditText etNew;
    private EditText etConfirm;
    private TextView tvAlert;
    private View btnSave;
    private OnModifyPasswordBtnClickListener mListener;
    private PasswordReceiver mReceiver;
    private String volleyTag;

    public static ModifyPasswordFragment newInstance() {
        return new ModifyPasswordFragment();
    }

    public void setOnModifyPasswordBtnClickListener(OnModifyPasswordBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBaseActivity; any other activity makes this cast throw.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp makes the tag differ per instance, so cancelAll in onDestroy touches only
        // this page's requests.
        volleyTag = "frag_modify_password" + System.currentTimeMillis();
        mReceiver = new PasswordReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_register_modify_pass_success");
        filter.addAction("action_worker_register_modify_pass_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pending requests with this page's tag are cancelled before the receiver is unregistered.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);
        View view = inflater.inflate(R.layout.dialog_modify_password, container, false);
        // onTouch returns true, so every touch reaching the root view is consumed there and does
        // not pass on.
        view.setOnTouchListener(this);
        etOld = view.findViewById(R.id.et_modify_password_old);
        etNew = view.findViewById(R.id.et_modify_password_new);
        etConfirm = view.findViewById(R.id.et_modify_password_confirm);
        tvAlert = view.findViewById(R.id.tv_modify_password_alert);
        btnSave = view.findViewById(R.id.btn_modify_password_save);
        btnSave.setOnClickListener(this);
        view.findViewById(R.id.btn_modify_password_return).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.instance.isPad) DialogTool.setLoginDialogSize(getDialog(), getResources(), Const.DIALOG_TYPE_MOD_PASSWORD);
    }

    @Override
    public void onClick(View v) {
        // When quickClick reports true, the click is dropped.
        if (UITool.quickClick()) return;
        if (v.getId() == R.id.btn_modify_password_return) {
            finish();
            return;
        }
        // Passwords are not trimmed, so spaces count as characters.
        String old = etOld.getText().toString();
        String pwd = etNew.getText().toString();
        if (TextUtils.isEmpty(old) || TextUtils.isEmpty(pwd)) {
            tvAlert.setText(R.string.personal_password_empty);
        } else if (!pwd.equals(etConfirm.getText().toString())) {
            tvAlert.setText(R.string.personal_password_not_same);
        } else if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
        } else {
            // Clears an earlier alert before the request goes out.
            tvAlert.setText(null);
            btnSave.setEnabled(false);
            // Only the MD5 hashes of the old and new passwords are passed to the request, not the
            // typed text.
            RequestWorker.modifyPassword(volleyTag, VVPMD5.md5(old), VVPMD5.md5(pwd), new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // Save stays disabled here; it is enabled again only by onError or by
                    // PasswordReceiver.
                    PersonalWorker.parseModifyPassword(response);
                }

                @Override
                public void onError() {
                    btnSave.setEnabled(true);
                    mActivity.networkErrorToast();
                }
            });
        }
    }

    private void finish() {
        // getDialog() is null when the fragment is not shown as a dialog, so dismissing is skipped
        // then; the listener is told in both cases.
        if (getDialog() != null) dismissAllowingStateLoss();
        if (mListener != null) mListener.onModifyPasswordFinish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class PasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true this intent is not handled now; the rest
            // runs only when it returns false.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            btnSave.setEnabled(true);
            // A missing extra reads as 0.
            int result = intent.getIntExtra("key_worker_data", 0);
            if (result == Const.RESPONSE_STATUS_SUCCESS) {
                mActivity.showToast(R.string.personal_modify_password_success);
                finish();
            } else if (result == 1110) {
                tvAlert.setText(R.string.personal_password_wrong);
            } else if (result != Const.STATUS_BEEN_KICKED) {
                mActivity.showToast(R.string.personal_save_fail);
            }
        }
    }

    public interface OnModifyPasswordBtnClickListener {
        /** The page is done (changed or left): on a phone it is popped. */
        void onModifyPasswordFinish();
    }
}

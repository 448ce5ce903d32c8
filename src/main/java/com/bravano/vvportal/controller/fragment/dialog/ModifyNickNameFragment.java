/*
 * Edits the logged-in member's nickname, prefilled from MyApplication.instance.member. A save
 * click checks the trimmed text, disables the save button and hands the new name to
 * EditInfoWorker.saveUserInfo. The reply arrives only as a local broadcast: NickNameReceiver keeps
 * nickname uploads only, re-enables the button, and turns the reply into a toast and, on success,
 * finish(). The receiver is registered in onCreate and unregistered in onDestroy, so it lives
 * between those two calls rather than with the view. finish() closes the dialog when there is one
 * and always tells the listener.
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

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;

/**
 * Changing the nickname: a dialog on a pad, a page of the personal stack on a phone. The new nickname is saved
 * with EditInfoWorker (type 3); the page closes when the server took it.
 */
public class ModifyNickNameFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBaseActivity mActivity;
    private EditText etName;
    private View btnSave;
    private OnModifyNickNameBtnClickListener mListener;
    private NickNameReceiver mReceiver;

    public static ModifyNickNameFragment newInstance() {
        return new ModifyNickNameFragment();
    }

    public void setOnModifyNickNameBtnClickListener(OnModifyNickNameBtnClickListener listener) {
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
        mReceiver = new NickNameReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_edit_info_success");
        filter.addAction("action_worker_edit_info_fail");
        // Both outcomes of any info edit are listened for; the receiver narrows them to nickname
        // uploads itself.
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);
        View view = inflater.inflate(R.layout.dialog_modify_nick_name, container, false);
        // onTouch returns true, so every touch reaching the root view is consumed there and does
        // not pass on.
        view.setOnTouchListener(this);
        etName = view.findViewById(R.id.et_modify_nick_name);
        btnSave = view.findViewById(R.id.btn_modify_nick_name_save);
        btnSave.setOnClickListener(this);
        view.findViewById(R.id.btn_modify_nick_name_return).setOnClickListener(this);
        // Filled only on first creation, so text restored with the view state after recreation is
        // not overwritten.
        if (savedInstanceState == null) etName.setText(MyApplication.instance.member.nickname);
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
        if (v.getId() == R.id.btn_modify_nick_name_return) {
            finish();
            return;
        }
        // Trimmed, so "  abc " is compared and sent as "abc"; a name equal to the current one
        // closes the page without a request.
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mActivity.showToast(R.string.personal_nick_name_empty);
        } else if (name.equals(MyApplication.instance.member.nickname)) {
            finish();
        } else if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
        } else {
            // Stays disabled until NickNameReceiver gets a matching reply.
            btnSave.setEnabled(false);
            EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_NICK, name);
        }
    }

    private void finish() {
        // getDialog() is null when the fragment is not shown as a dialog, so dismissing is skipped
        // then; the listener is told in both cases.
        if (getDialog() != null) dismissAllowingStateLoss();
        if (mListener != null) mListener.onModifyNickNameFinish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class NickNameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true this intent is not handled now; the rest
            // runs only when it returns false.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            // Replies for other uploads or other info types are ignored, and the button is left as
            // it is.
            if (intent.getIntExtra("key_worker_flag", -1) != Const.FLAG_WORKER_EDIT_UPLOAD
                    || intent.getIntExtra("key_worker_data_2", -1) != EditInfoWorker.TYPE_INFO_NICK) return;
            btnSave.setEnabled(true);
            Object result = intent.getSerializableExtra("key_worker_data");
            // Success needs both the success action and a success status. Any other reply shows a
            // fail toast, except STATUS_BEEN_KICKED, which shows nothing here.
            if ("action_worker_edit_info_success".equals(intent.getAction()) && (Integer) result == Const.RESPONSE_STATUS_SUCCESS) {
                mActivity.showToast(R.string.personal_save_success);
                finish();
            } else if (result == null || (Integer) result != Const.STATUS_BEEN_KICKED) {
                mActivity.showToast(R.string.personal_save_fail);
            }
        }
    }

    public interface OnModifyNickNameBtnClickListener {
        /** The page is done (saved or left): on a phone it is popped. */
        void onModifyNickNameFinish();
    }
}

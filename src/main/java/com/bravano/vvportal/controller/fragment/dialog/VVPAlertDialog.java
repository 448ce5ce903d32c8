package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

/**
 * The app's alert: an optional title, a message, a positive button and an optional negative one.
 * A tap dismisses it and goes to the listener of that button with the dialog's tag and the button.
 * For the kick-member alert the positive button carries the account, password, login token and
 * user type as view tags (setReleaseDeviceFields). Listeners are not kept across recreation: the
 * activity sets them again.
 */
public class VVPAlertDialog extends VVPBaseDialogFragment implements View.OnClickListener {
    private static final String ARG_TAG = "arg_alert_tag";
    private static final String ARG_POS = "arg_alert_pos";
    private static final String ARG_NEG = "arg_alert_neg";
    private static final String ARG_MSG = "arg_alert_msg";
    private static final String ARG_TITLE = "arg_alert_title";
    private static final String ARG_OUTSIDE = "arg_alert_outside";
    private static final String ARG_ACCOUNT = "arg_alert_account";
    private static final String ARG_PWD = "arg_alert_pwd";
    private static final String ARG_USER_TYPE = "arg_alert_user_type";
    private static final String ARG_LOGIN_TOKEN = "arg_alert_login_token";

    private OnAlertBtnClickListener posBtnListener;
    private OnAlertBtnClickListener negBtnListener;

    /**
     * negText or title null: no negative button or no title. cancelable: back closes the alert;
     * touchOutsideCancel: a touch outside closes it.
     */
    public static VVPAlertDialog newInstance(String tag, String posText, String negText, String message, String title, boolean cancelable, boolean touchOutsideCancel) {
        VVPAlertDialog dialog = new VVPAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putString(ARG_POS, posText);
        args.putString(ARG_NEG, negText);
        args.putString(ARG_MSG, message);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_OUTSIDE, touchOutsideCancel);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setPosBtnListener(OnAlertBtnClickListener listener) {
        posBtnListener = listener;
    }

    public void setNegBtnListener(OnAlertBtnClickListener listener) {
        negBtnListener = listener;
    }

    /**
     * Kept in the arguments, so the fields outlive a recreation.
     */
    public void setReleaseDeviceFields(String account, String pwd, int userType, String loginToken) {
        Bundle args = getArguments();
        args.putString(ARG_ACCOUNT, account);
        args.putString(ARG_PWD, pwd);
        args.putInt(ARG_USER_TYPE, userType);
        args.putString(ARG_LOGIN_TOKEN, loginToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogTool.initDialogStyle(getDialog(), args.getBoolean(ARG_OUTSIDE));

        View view = inflater.inflate(R.layout.dialog_vvp_alert, container, false);
        TextView tvTitle = view.findViewById(R.id.tv_alert_title);
        TextView tvMsg = view.findViewById(R.id.tv_alert_msg);
        TextView btnPos = view.findViewById(R.id.btn_alert_pos);
        TextView btnNeg = view.findViewById(R.id.btn_alert_neg);

        String title = args.getString(ARG_TITLE);
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        tvMsg.setText(args.getString(ARG_MSG));
        btnPos.setText(args.getString(ARG_POS));
        String neg = args.getString(ARG_NEG);
        if (neg == null) {
            btnNeg.setVisibility(View.GONE);
        } else {
            btnNeg.setText(neg);
        }

        if (args.containsKey(ARG_USER_TYPE)) {
            btnPos.setTag(R.id.release_device_login_account, args.getString(ARG_ACCOUNT));
            btnPos.setTag(R.id.release_device_login_password, args.getString(ARG_PWD));
            btnPos.setTag(R.id.release_device_login_token, args.getString(ARG_LOGIN_TOKEN));
            btnPos.setTag(R.id.release_device_user_type, args.getInt(ARG_USER_TYPE));
        }

        btnPos.setOnClickListener(this);
        btnNeg.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAlertDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        String tag = getArguments().getString(ARG_TAG);
        dismissAllowingStateLoss();
        if (v.getId() == R.id.btn_alert_pos) {
            if (posBtnListener != null) posBtnListener.onAlertPosClick(tag, v);
        } else {
            if (negBtnListener != null) negBtnListener.onAlertNegClick(tag, v);
        }
    }

    public interface OnAlertBtnClickListener {
        void onAlertPosClick(String tag, View v);

        void onAlertNegClick(String tag, View v);
    }
}

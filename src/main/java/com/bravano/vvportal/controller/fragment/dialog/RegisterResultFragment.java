/*
 * Last step of register or forget password. It shows a title and message chosen by the type
 * argument, plus two buttons. Either button closes the page and hands control to the listener: one
 * leads back to the login, the other returns.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

/**
 * Step three: registered (type 1) or the password changed (type 2); leads back to the login.
 */
public class RegisterResultFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private OnRegisterResultBtnClickListener listener;

    public static RegisterResultFragment newInstance(int type) {
        RegisterResultFragment f = new RegisterResultFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) DialogTool.initDialogStyle(getDialog(), false);

        // A missing type means register; any other type, binding included, shows the
        // forget-password texts.
        int type = getArguments().getInt("type", Const.REGISTER_TYPE_REGISTER);
        View view = inflater.inflate(R.layout.dialog_register_result, container, false);
        ((TextView) view.findViewById(R.id.tv_register_result_title)).setText(type == Const.REGISTER_TYPE_REGISTER ? R.string.account_title_register : R.string.account_title_forget);
        ((TextView) view.findViewById(R.id.tv_register_result)).setText(type == Const.REGISTER_TYPE_REGISTER ? R.string.account_result_register : R.string.account_result_forget);
        view.findViewById(R.id.btn_register_result_return).setOnClickListener(this);
        view.findViewById(R.id.btn_register_result_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a pad sizes the dialog, using the same login dialog size as the earlier steps.
        if (MyApplication.instance.isPad) DialogTool.setLoginDialogSize(getDialog(), getResources(), Const.DIALOG_TYPE_LOGIN);
    }

    @Override
    public void onClick(View v) {
        // When quickClick reports true, the click is dropped.
        if (UITool.quickClick()) return;

        // The page is dismissed before either listener call; the listener must be set, since it is
        // called without a null check.
        dismissAllowingStateLoss();
        // Only the login button goes to onRegisterResultLoginClick; any other click, which here
        // can only be the return button, goes to onRegisterResultReturnClick.
        if (v.getId() == R.id.btn_register_result_login) {
            listener.onRegisterResultLoginClick();
        } else {
            listener.onRegisterResultReturnClick();
        }
    }

    public void setOnRegisterResultBtnClickListener(OnRegisterResultBtnClickListener listener) {
        this.listener = listener;
    }

    public interface OnRegisterResultBtnClickListener {
        void onRegisterResultReturnClick();

        /** Back to the login page. */
        void onRegisterResultLoginClick();
    }
}

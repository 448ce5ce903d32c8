package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

/**
 * The spinner shown while the Alipay order comes from the server (AlipayWorker shows and hides it).
 */
public class PayProgressDialog extends VVPBaseDialogFragment {

    public static PayProgressDialog newInstance() {
        return new PayProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), false);
        setCancelable(false);
        return inflater.inflate(R.layout.dialog_pay_progress, container, false);
    }
}

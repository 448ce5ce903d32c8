/*
 * The request and its result travel separately. The click sends the code through RequestWorker,
 * and the reply goes to PersonalWorker.parseActivate, so the page learns the outcome only from the
 * broadcast ActivateReceiver hears. The receiver is registered in onCreate and removed in
 * onDestroy. The button stays disabled while a request is out and is enabled again by the receiver
 * or by onError.
 */
package com.bravano.vvportal.controller.fragment;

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
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

/**
 * Activation code: sends a code to the server (PersonalWorker.parseActivate broadcasts activate_success or
 * activate_fail with the result) and shows the outcome under the field; an activated item is the
 * member's, so the personal page then shows the purchases.
 */
public class ActivateFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBaseActivity mActivity;
    private EditText etCode;
    private TextView tvResult;
    private View btnActivate;
    private ActivateReceiver mReceiver;
    private String volleyTag;

    public static ActivateFragment newInstance() {
        return new ActivateFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The time suffix makes the tag differ between instances, so cancelAll in onDestroy drops
        // only this page's request.
        volleyTag = "frag_personal_activate" + System.currentTimeMillis();
        mReceiver = new ActivateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("activate_success");
        filter.addAction("activate_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate, container, false);
        view.setOnTouchListener(this);
        etCode = view.findViewById(R.id.et_activate_code);
        tvResult = view.findViewById(R.id.tv_activate_result);
        btnActivate = view.findViewById(R.id.btn_activate);
        btnActivate.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick returns true, the click sends nothing.
        if (UITool.quickClick()) return;
        String code = etCode.getText().toString().trim();
        // An empty or all-blank code is refused on the spot, with no request.
        if (TextUtils.isEmpty(code)) {
            tvResult.setText(R.string.personal_activate_empty);
            return;
        }
        if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
            return;
        }
        FragmentWorker.hideInput(mActivity);
        // The button stays disabled until ActivateReceiver or onError enables it, so it cannot
        // send a second request while one is out.
        btnActivate.setEnabled(false);
        // The old result is cleared, so a 1215 reply, which sets no text, leaves the line empty.
        tvResult.setText(null);
        RequestWorker.activate(volleyTag, code, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                // The reply is not read here; only what reaches ActivateReceiver changes the page.
                PersonalWorker.parseActivate(response);
            }

            @Override
            public void onError() {
                btnActivate.setEnabled(true);
                mActivity.networkErrorToast();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this call leaves the intent to it and
            // changes nothing on the page.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            btnActivate.setEnabled(true);
            if ("activate_success".equals(intent.getAction())) {
                etCode.setText(null);
                tvResult.setText(R.string.activate_success);
                // On success the field is cleared and the personal page is switched to the
                // purchases.
                BroadcastTool.personalSwitchToPurchase();
                return;
            }
            // bundle_key_api_result picks the text: 4005 gives pay_duplicate and 5002 gives the
            // used-code text. 1215 sets nothing. Any other value, including a missing extra read
            // as 0, gives the code-error text.
            switch (intent.getIntExtra("bundle_key_api_result", 0)) {
                case 4005:
                    tvResult.setText(R.string.pay_duplicate);
                    break;
                case 5002:
                    tvResult.setText(R.string.activate_code_used);
                    break;
                case 1215:
                    // the member was signed in elsewhere: the app says so
                    break;
                default:
                    tvResult.setText(R.string.activate_code_error);
                    break;
            }
        }
    }
}

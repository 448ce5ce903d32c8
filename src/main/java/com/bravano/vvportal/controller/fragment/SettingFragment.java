package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.tools.UITool;

/**
 * Settings: the cache size and clearing it, the agreement, about us, and log out (members only). The
 * personal page does the work (OnSettingBtnClickListener) and sets the size (setCacheSize).
 */
public class SettingFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private OnSettingBtnClickListener mListener;
    private TextView tvCacheSize;
    private String cacheSize;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public void setOnSettingBtnClickListener(OnSettingBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.setOnTouchListener(this);
        tvCacheSize = view.findViewById(R.id.tv_setting_cache_size);
        if (cacheSize != null) tvCacheSize.setText(cacheSize);
        view.findViewById(R.id.btn_setting_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_agreement).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_about_us).setOnClickListener(this);
        View btnLogout = view.findViewById(R.id.btn_setting_logout);
        btnLogout.setOnClickListener(this);
        btnLogout.setVisibility(MyApplication.instance.member.type == Const.UserType.USER_TYPE_GUEST ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * The size as FragmentWorker.setCacheSizeText writes it ("1.50M"); kept until the view exists.
     */
    public void setCacheSize(String size) {
        cacheSize = size;
        if (tvCacheSize != null) tvCacheSize.setText(size);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick() || mListener == null) return;
        switch (v.getId()) {
            case R.id.btn_setting_clear_cache:
                mListener.onClearCacheClick();
                break;
            case R.id.btn_setting_agreement:
                mListener.onAgreementClick();
                break;
            case R.id.btn_setting_about_us:
                mListener.onAboutUsClick();
                break;
            case R.id.btn_setting_logout:
                mListener.onLogoutClick();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The page lies over the personal page's menu.
        return true;
    }

    public interface OnSettingBtnClickListener {
        void onClearCacheClick();

        void onAgreementClick();

        void onAboutUsClick();

        void onLogoutClick();
    }
}

/*
 * Inflates the about page and puts the running app's version name into its version text; the rest
 * comes from the layout.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

/**
 * About us: the app's name and version and the publisher.
 */
public class AboutUsFragment extends VVPBaseFragment implements View.OnTouchListener {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        view.setOnTouchListener(this);
        TextView tvVersion = view.findViewById(R.id.tv_about_us_version);
        tvVersion.setText(getString(R.string.personal_about_us_version, MyApplication.instance.appInfo.curVersionName));
        return view;
    }

    /**
     * Returning true consumes every touch on the page, so touches do not fall through to views
     * behind it in the same container.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}

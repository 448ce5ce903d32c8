/*
 * Inflates the agreement page from its layout; no text is filled in by code.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

/**
 * The user agreement: the user agreement's text.
 */
public class AgreementFragment extends VVPBaseFragment implements View.OnTouchListener {

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * Consuming every touch keeps taps on the page from reaching views behind it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}

/*
 * Lets the user choose male or female in a bottom dialog and hands the chosen label text to a
 * listener when the finish view is tapped. The radio group's change callback keeps the choice in
 * gender as the localized string, and the dialog dismisses itself after reporting.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class GenderPickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    //views
    private RadioGroup radio;
    private TextView btnFinish;

    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    /**
     * Holds the display string of the current choice, not a view id; the listener receives this
     * text.
     */
    private String gender;

    public static GenderPickerFragment newInstance() {
        return new GenderPickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as the male label to match the radio button checked in setViews, so finishing
        // without touching the group reports male.
        gender = getResources().getString(R.string.gender_male);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);

        View view = inflater.inflate(R.layout.dialog_gender_picker, container, false);
        getViews(view);
        setViews();
        setListeners();
        return view;
    }

    private void setViews() {
        // Checked before setListeners attaches the change listener, so this initial check does not
        // go through onCheckedChanged.
        radio.check(R.id.gender_male);
    }

    private void setListeners() {
        radio.setOnCheckedChangeListener(this);
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnFinish = view.findViewById(R.id.tv_gender_picker_title);
        radio = view.findViewById(R.id.gender_radio);
    }

    @Override
    public void onClick(View v) {
        // Taps flagged by UITool.quickClick are ignored; otherwise the listener, which must be set
        // beforehand, gets the current label.
        if (UITool.quickClick()) return;
        mOnPickerFinishClickListener.onGenderPickerFinishClick(gender);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        mOnPickerFinishClickListener = mListener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.gender_male:
                gender = getResources().getString(R.string.gender_male);
                break;
            case R.id.gender_female:
                gender = getResources().getString(R.string.gender_female);
                break;
            // Any other id leaves the previous choice unchanged.
            default:
                break;
        }
    }
}

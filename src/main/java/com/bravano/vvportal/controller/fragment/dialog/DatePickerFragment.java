/*
 * Lets the user pick a date in a bottom dialog and passes it to a listener as a "year-MM-DD"
 * string when the finish view is tapped. The caller must set the listener before that tap, and the
 * dialog then dismisses itself.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

/**
 * 日期选择
 */
public class DatePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    //views
    private DatePicker picker;
    private TextView btnFinish;
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog with the bottom-dialog helper once its window is shown.
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);

        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        getViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnFinish = view.findViewById(R.id.tv_date_picker_title);
        picker = view.findViewById(R.id.date_picker);
    }

    @Override
    public void onClick(View v) {
        // A tap is ignored when UITool.quickClick reports true.
        if (UITool.quickClick()) return;
        // DatePicker months count from 0, hence the +1; month index 8 becomes 9 and is padded to
        // "09", while a day of 12 stays "12".
        int monthOfYear = picker.getMonth() + 1;
        String month;
        if (monthOfYear < 10) month = "0" + monthOfYear;
        else month = String.valueOf(monthOfYear);
        int dayOfMonth = picker.getDayOfMonth();
        String day = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
        String date = picker.getYear() + "-" + month + "-" + day;
        // Called without a null check, so setOnPickerFinishClickListener must have been called
        // first.
        mOnPickerFinishClickListener.onDatePickerFinishClick(date);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        mOnPickerFinishClickListener = mListener;
    }
}

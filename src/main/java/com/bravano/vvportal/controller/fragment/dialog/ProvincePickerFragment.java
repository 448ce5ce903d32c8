/*
 * Shows a bottom dialog that lists provinces in a RecyclerView. Tapping a row writes that province
 * into tvProvince through onProvinceItemClick. Tapping the title hands the current text to
 * OnPickerFinishClickListener and then closes the dialog. The chosen text is saved under "data" in
 * onSaveInstanceState and restored in setViews after recreation.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.recyclerview.adapter.ProvinceItemAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class ProvincePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, ProvinceHolder.OnProvinceItemClickListener {
    private Activity mActivity;

    private TextView btnFinish;

    private TextView tvProvince;

    private RecyclerView rv;

    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static ProvincePickerFragment newInstance() {
        return new ProvincePickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the layout manager and the adapter created in setViews.
        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, once the dialog window exists.
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);

        View view = inflater.inflate(R.layout.dialog_province_picker, container, false);

        getViews(view);

        setViews(savedInstanceState);

        setListeners();

        return view;
    }

    private void setViews(Bundle savedInstanceState) {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter receives this fragment as its item-click listener, which routes taps to
        // onProvinceItemClick.
        rv.setAdapter(new ProvinceItemAdapter(mActivity, this));

        // Restores the selection after recreation; an empty saved value leaves the text view as
        // inflated.
        if (savedInstanceState != null) {
            String province = savedInstanceState.getString("data");
            if (!TextUtils.isEmpty(province)) {
                TextTool.setText(tvProvince,province);
            }
        }
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        // The title text doubles as the finish button.
        btnFinish = view.findViewById(R.id.tv_province_picker_title);

        tvProvince = view.findViewById(R.id.tv_province_picker_province);

        rv = view.findViewById(R.id.rv_province_picker);
    }

    @Override
    public void onClick(View view) {
        if (UITool.quickClick()) return;

        // The listener has no null check, and the text is sent even if no province was picked.
        mOnPickerFinishClickListener.onProvincePickerFinishClick(tvProvince.getText().toString());
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        this.mOnPickerFinishClickListener = mListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same "data" key in setViews.
        outState.putString("data", tvProvince.getText().toString());
    }

    @Override
    public void onProvinceItemClick(String province) {
        TextTool.setText(tvProvince, province);
    }
}

/*
 * Shows one province name and, on a tap, reports it back to the listener given at construction.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * One province in the province picker.
 */
public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView tvProvince;
    private final OnProvinceItemClickListener mListener;

    public ProvinceHolder(View itemView, OnProvinceItemClickListener listener) {
        super(itemView);
        mListener = listener;
        tvProvince = itemView.findViewById(R.id.tv_province_item);
        itemView.setOnClickListener(this);
    }

    public void bindModel(String province) {
        tvProvince.setText(province);
    }

    @Override
    public void onClick(View v) {
        // Sends the text currently shown, as set by bindModel, back as a String; unlike the other
        // holders there is no quick-click guard here.
        mListener.onProvinceItemClick(tvProvince.getText().toString());
    }

    public interface OnProvinceItemClickListener {
        void onProvinceItemClick(String province);
    }
}

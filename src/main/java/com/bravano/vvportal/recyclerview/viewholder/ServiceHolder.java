/*
 * Shows one ServiceModel and hands that same model to the listener when the row is tapped; onClick
 * uses the model kept by the last bindModel call.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One service: title, date and text; a tap opens its page.
 */
public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvContent;
    private final OnServiceReadClickListener mListener;
    private ServiceModel model;

    public ServiceHolder(View itemView, OnServiceReadClickListener listener) {
        super(itemView);
        mListener = listener;
        tvTitle = itemView.findViewById(R.id.tv_service_title);
        tvDate = itemView.findViewById(R.id.tv_service_date);
        tvContent = itemView.findViewById(R.id.tv_service_content);
        itemView.setOnClickListener(this);
    }

    public void bindModel(ServiceModel model) {
        this.model = model;
        TextTool.setText(tvTitle, model.title);
        TextTool.setText(tvContent, model.content);
        // model.date is in seconds; times 1000 gives Date its milliseconds, formatted as a day in
        // the device locale.
        tvDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(model.date * 1000)));
    }

    @Override
    public void onClick(View v) {
        // A tap that UITool.quickClick() flags is dropped; the listener is called without a null
        // check, so one must be given at construction.
        if (UITool.quickClick()) return;
        mListener.onServiceRead(model);
    }

    public interface OnServiceReadClickListener {
        void onServiceRead(ServiceModel serviceModel);
    }
}

/*
 * Keeps the two tab buttons' selected state in step with the current page and asks the listener to
 * switch when the other tab is tapped.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.UITool;

/**
 * The head row of the service list: the "read" and "joined" tabs (page -1 and 1).
 */
public class ServiceSwitchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View btnRead;
    private View btnJoin;
    private final OnServiceSwitchBtnClickListener mListener;

    public ServiceSwitchHolder(View itemView, OnServiceSwitchBtnClickListener listener) {
        super(itemView);
        mListener = listener;
        btnRead = itemView.findViewById(R.id.btn_service_read);
        btnJoin = itemView.findViewById(R.id.btn_service_join);
        btnRead.setOnClickListener(this);
        btnJoin.setOnClickListener(this);
    }

    public void bindModel(int page) {
        // Any page besides -1 and 1 leaves both tabs unselected.
        btnRead.setSelected(page == -1);
        btnJoin.setSelected(page == 1);
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab already selected does nothing, so the listener is never asked to switch
        // to the page already shown.
        if (UITool.quickClick() || v.isSelected()) return;
        if (v == btnRead) {
            mListener.onReadClick();
        } else {
            mListener.onJoinClick();
        }
    }

    public interface OnServiceSwitchBtnClickListener {
        void onReadClick();

        void onJoinClick();
    }
}

package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The single row of a channel list that has no channels yet.
 */
public class ChannelNoneHolder extends RecyclerView.ViewHolder {
    private final TextView tvNone;

    public ChannelNoneHolder(View itemView) {
        super(itemView);
        tvNone = itemView.findViewById(R.id.tv_channel_none);
    }

    public void bindModel() {
        tvNone.setText(R.string.channel_none);
    }
}

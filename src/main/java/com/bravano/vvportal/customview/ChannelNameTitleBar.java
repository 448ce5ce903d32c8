/*
 * Title bar that inflates layout_channel_name_bar into itself; setChannelName writes the text into
 * the one TextView found at construction.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

public class ChannelNameTitleBar extends RelativeLayout {

    private TextView tvName;

    public ChannelNameTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With this as root the layout is attached directly, so tvName is looked up inside this
        // bar.
        View v = View.inflate(context, R.layout.layout_channel_name_bar, this);

        getViews(v);
    }

    private void getViews(View v) {
        tvName = v.findViewById(R.id.tv_channel_name_bar);
    }

    public void setChannelName(String title) {
        tvName.setText(title);
    }

}

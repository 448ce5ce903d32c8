/*
 * Builds its buttons in code: refreshButtons drops the old ones and adds a TextView per series,
 * storing each one's index as its tag. A tap reads that tag back, recolours every child so only
 * the tapped one is highlighted, then tells the listener. The highlight colours are the only
 * record of the selection; no index is kept in a field.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.entity.Series;

import java.util.ArrayList;

/**
 * A row of buttons, one per series of a channel, the selected one highlighted; a tap reports the
 * button's index into that list.
 */
public class ListSwitchButton extends LinearLayout implements View.OnClickListener {

    public interface OnListSwitchButtonClickListener {
        void onSwitchBtnClick(int position);
    }

    private OnListSwitchButtonClickListener listener;

    public ListSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnListSWitchButtonClickListener(OnListSwitchButtonClickListener listener) {
        this.listener = listener;
    }

    public void clearButtons() {
        removeAllViews();
    }

    public void refreshButtons(ArrayList<Series> series, int selectedIndex) {
        removeAllViews();
        // 8 dp turned into pixels: at density 2 the sides get 16 px and the top and bottom 8 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < series.size(); i++) {
            TextView btn = new TextView(getContext());
            btn.setText(series.get(i).name);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(pad, pad / 2, pad, pad / 2);
            // An index outside the list, such as -1, leaves every button plain.
            boolean selected = i == selectedIndex;
            btn.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
            btn.setBackgroundColor(selected ? Color.rgb(0x1E, 0x88, 0xE5) : Color.TRANSPARENT);
            btn.setTag(i);
            btn.setOnClickListener(this);
            addView(btn);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // Casts each child to TextView, so only views added by refreshButtons may be in this row.
        for (int i = 0; i < getChildCount(); i++) {
            TextView btn = (TextView) getChildAt(i);
            btn.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
            btn.setBackgroundColor(i == position ? Color.rgb(0x1E, 0x88, 0xE5) : Color.TRANSPARENT);
        }
        if (listener != null) {
            listener.onSwitchBtnClick(position);
        }
    }
}

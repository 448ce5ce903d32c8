package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RefreshLayout whose content is a vertical list (getRefreshView() is the RecyclerView).
 */
public class PullRefreshRecyclerView extends RefreshLayout {

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RecyclerView rv = new RecyclerView(context);
        rv.setVerticalScrollBarEnabled(true);
        setRefreshView(rv);
    }

    /** The same padding above and below the list, which scrolls through it. */
    public void changeRVPadding(int padding) {
        RecyclerView rv = (RecyclerView) getRefreshView();
        rv.setClipToPadding(false);
        rv.setPadding(rv.getPaddingLeft(), padding, rv.getPaddingRight(), padding);
    }
}

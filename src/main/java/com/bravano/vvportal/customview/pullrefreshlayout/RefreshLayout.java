/*
 * The header sits behind the content at the top; moveContent shifts the content down by
 * translation, which uncovers the header, and resets the header text at zero. A drag is taken over
 * only once the finger has moved down past the touch slop while the content cannot scroll further
 * up; from then the content follows half the finger's travel. The offset, dragging and refreshing
 * fields are shared by the two touch methods, and while refreshing is set the layout takes no drag
 * until refreshOver clears it.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * Pull to refresh around one content view: dragging down while the content is at its top moves it
 * down over a header; releasing past the header's height starts a refresh (onRefresh) that lasts
 * until refreshOver().
 */
public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onPullDown(float deltaY);

        void onRefresh();

        void onRefreshOver();
    }

    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private View refreshView;
    private OnRefreshListener listener;
    private float downY;
    private float offset;
    private boolean dragging;
    private boolean refreshing;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.store_refresh_header_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText(R.string.store_pull_to_refresh);
        // Hidden until the content moves off the top.
        header.setVisibility(INVISIBLE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
    }

    /** The content view, filling this layout above the header. */
    protected void setRefreshView(View view) {
        refreshView = view;
        // Added after the header, so it is drawn over it and the header only shows in the gap the
        // translation opens.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getRefreshView() {
        return refreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh: the content goes back up and the listener hears onRefreshOver. */
    public void refreshOver() {
        // The listener hears onRefreshOver only when a refresh was running, though the content is
        // put back either way.
        boolean wasRefreshing = refreshing;
        refreshing = false;
        moveContent(0);
        if (wasRefreshing && listener != null) {
            listener.onRefreshOver();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a refresh the children keep every touch.
        if (refreshing || refreshView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) is false when the content is already at its top.
                if (ev.getY() - downY > touchSlop && !refreshView.canScrollVertically(-1)) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || refreshView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a touch no child takes: this layout follows it
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // A touch that started here has not passed the intercept checks yet, so they
                    // are run now to decide whether a drag begins.
                    onInterceptTouchEvent(ev);
                }
                if (dragging) {
                    // Half the finger's travel, so the pull feels heavy.
                    moveContent(Math.max(0, (ev.getY() - downY) / 2));
                    // With a 120 px header, 300 px of finger travel gives an offset of 150, enough
                    // to show the release text.
                    header.setText(offset >= headerHeight ? R.string.store_release_to_refresh : R.string.store_pull_to_refresh);
                    if (listener != null) {
                        listener.onPullDown(offset);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Released at 150 of 120 the content settles at 120 and the refresh starts;
                    // released at 100 it goes back to 0.
                    if (offset >= headerHeight) {
                        refreshing = true;
                        moveContent(headerHeight);
                        header.setText(R.string.store_refreshing);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        moveContent(0);
                    }
                }
                break;
        }
        // Always true so this layout keeps receiving the rest of the gesture.
        return true;
    }

    private void moveContent(float y) {
        offset = y;
        refreshView.setTranslationY(y);
        header.setVisibility(y > 0 ? VISIBLE : INVISIBLE);
        if (y == 0) {
            header.setText(R.string.store_pull_to_refresh);
        }
    }
}

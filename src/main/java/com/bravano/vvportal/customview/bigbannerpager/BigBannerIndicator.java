/*
 * Draws the dots itself: the adapter gives the number of real banners and maps a raw pager
 * position to one of them. Each dot takes a cell twice its size wide, and the row of cells is
 * centred in the view.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.R;

/**
 * One dot per banner of the large banner pager, the shown one in the selected colour.
 */
public class BigBannerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private BigBannerViewPagerAdapter adapter;
    private int selected;

    public BigBannerIndicator(Context context) {
        this(context, null);
    }

    public BigBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = getResources().getDimension(R.dimen.store_indicator_dot);
    }

    public void setViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    /** Redraws one dot per banner the adapter holds now. */
    public void refreshIndicator() {
        // requestLayout because a new count changes the measured width; invalidate repaints the
        // dots.
        requestLayout();
        invalidate();
    }

    /** Marks the banner shown at this raw pager position. */
    public void setSelectedPosition(int position) {
        // Without an adapter the first dot is marked.
        selected = adapter == null ? 0 : adapter.getRealPosition(position);
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getRealCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 5 banners and a dot size of 10 px this asks for 100 px plus padding by 20 px plus
        // padding.
        int width = (int) (count() * dotSize * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSize * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        // Centre of the first dot: at 140 px wide with those 5 dots, (140 - 100) / 2 + 10 = 30,
        // and the rest follow at 50, 70, 90 and 110.
        float start = (getWidth() - count * dotSize * 2) / 2 + dotSize;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == selected ? R.color.store_indicator_selected : R.color.store_indicator_normal));
            canvas.drawCircle(start + i * dotSize * 2, y, dotSize / 2, paint);
        }
    }
}

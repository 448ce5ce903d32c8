package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The store's main pager. While isCanScroll is false (an inner page of a tab is open) it ignores
 * touches, so the pages cannot be swiped; setCurrentItem still works.
 */
public class PrimaryPager extends ViewPager {
    public boolean isCanScroll = true;

    public PrimaryPager(Context context) {
        super(context);
    }

    public PrimaryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}

package com.bravano.vvportal.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Put in place of a ViewPager's own scroller: every scroll takes mScrollDuration ms (0 jumps at
 * once), whatever duration the pager asks for.
 */
public class VVPPagerScroller extends Scroller {
    public int mScrollDuration = 400;

    public VVPPagerScroller(Context context) {
        super(context);
    }

    public VVPPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}

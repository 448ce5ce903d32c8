package com.bravano.vvportal.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The store's pages fade a little while they are swiped out of view.
 */
public class PrimaryPagerTransformer implements ViewPager.PageTransformer {
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(MIN_ALPHA);
        } else {
            page.setAlpha(1 - (1 - MIN_ALPHA) * Math.abs(position));
        }
    }
}

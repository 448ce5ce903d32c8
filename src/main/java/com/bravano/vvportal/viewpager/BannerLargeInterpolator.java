package com.bravano.vvportal.viewpager;

import android.view.animation.Interpolator;

/**
 * The large banner's page change: starts fast and slows down towards the end.
 */
public class BannerLargeInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float t = 1.0f - input;
        return 1.0f - t * t * t;
    }
}

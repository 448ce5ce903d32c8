/*
 * Callback receiving the Series behind a tapped large banner.
 */
package com.bravano.vvportal.interfaces.clicklistener;

import com.bravano.vvportal.entity.Series;

public interface OnBannerLargeClickListener {
    void onBannerLargeClick(Series series);
}

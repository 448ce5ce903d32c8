package com.bravano.vvportal.interfaces;

/**
 * Told which page a channel's pager shows, so the list can restore it when the row is bound again.
 */
public interface BookSetChannelPageChangeListener {
    void onPageSelected(int pagerPosition, int holderPosition);
}

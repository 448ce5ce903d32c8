package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Slider "more" button tap, carrying id, identifier and channel name.
 */
public interface OnSliderBtnMoreClickListener {
    void onSliderBtnMoreCLick(int id, String identifier, String channelName);
}

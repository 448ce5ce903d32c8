package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Slider "more" button tap, carrying type, identifier and channel name.
 */
public interface OnSliderBtnMoreClickListener {
    void onSliderBtnMoreCLick(int type, String identifier, String channelName);
}

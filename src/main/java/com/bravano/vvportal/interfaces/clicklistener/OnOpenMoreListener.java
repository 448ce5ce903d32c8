package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Opens a "more" listing; pageWidth travels with type and identifier.
 */
public interface OnOpenMoreListener {
    void onOpenMore(int type, String identifier, int pageWidth, String channelName);
}

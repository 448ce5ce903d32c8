package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Opens a "more" listing; type travels with id and identifier.
 */
public interface OnOpenMoreListener {
    void onOpenMore(int id, String identifier, int type, String channelName);
}

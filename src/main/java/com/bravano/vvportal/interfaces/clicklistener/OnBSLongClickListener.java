package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Kept by a bookshelf list: whether one of its cells shows its long-press buttons, and which.
 */
public interface OnBSLongClickListener {
    void setLongClickFlag(boolean flag, int sticker);

    boolean getLongClickFlag();
}

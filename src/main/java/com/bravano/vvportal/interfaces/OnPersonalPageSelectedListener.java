package com.bravano.vvportal.interfaces;

/**
 * The store and the book set tell the personal page (page 3) whether it is shown.
 */
public interface OnPersonalPageSelectedListener {
    void onPersonalPageSelected();

    void onPersonalPageNotSelected();
}

package com.bravano.vvportal.interfaces;

/**
 * BookStoreActivity tells the discover page (page 1) that it was selected.
 */
public interface OnDiscoverPageSelectedListener {
    void onDiscoverPageSelected();
}

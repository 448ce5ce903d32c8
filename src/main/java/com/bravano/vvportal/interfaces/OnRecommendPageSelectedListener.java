package com.bravano.vvportal.interfaces;

/**
 * BookStoreActivity tells the recommend page (page 0) that it was selected.
 */
public interface OnRecommendPageSelectedListener {
    void onRecommendPageSelected();
}

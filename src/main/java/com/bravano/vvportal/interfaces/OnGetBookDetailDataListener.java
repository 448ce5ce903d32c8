package com.bravano.vvportal.interfaces;

/**
 * Told when a detail page has stored fresh item data, so the host reloads its lists from the
 * database.
 */
public interface OnGetBookDetailDataListener {
    void OnGetBookDetailData();
}

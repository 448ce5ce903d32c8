package com.bravano.vvportal.interfaces;

/**
 * BookStoreActivity tells the bookshelf page (page 2) whether it is shown. openSeries asks it to
 * open the series seriesId (with its pay state seriesPayed) once it is shown.
 */
public interface OnBookshelfPageSelectedListener {
    void onBookshelfPageSelected(boolean openSeries, int seriesId, int seriesPayed);

    void onBookshelfPageNotSelected();
}

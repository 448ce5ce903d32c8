package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Series;

/**
 * Callbacks from a book-set channel: open URL, series detail, login, payment.
 */
public interface BookSetChannelClickListener {
    void onClickToUrl(String url);
    void onOpenSeriesDetail(Series series);
    void onClickToLogin();
    void onClickToPay(int mBuyType, int id, String identifier, String cover, String name, String presentCost, int isSeries, String url);
}

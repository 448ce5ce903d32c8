/*
 * Callback contract for a book-set channel view: opening a link or series detail, requesting
 * login, or starting payment.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Series;

public interface BookSetChannelClickListener {
    void onClickToUrl(String url);
    void onOpenSeriesDetail(Series series);
    void onClickToLogin();
    void onClickToPay(int itemId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover);
}

/*
 * Callback receiving the Book behind a tapped slider item.
 */
package com.bravano.vvportal.interfaces.clicklistener;

import com.bravano.vvportal.entity.Book;

public interface OnBookItemClickListener {
    void onSliderItemClick(Book book);
}

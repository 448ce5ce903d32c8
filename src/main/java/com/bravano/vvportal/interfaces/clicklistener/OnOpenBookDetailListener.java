/*
 * Callback asking the host to open detail for a Book.
 */
package com.bravano.vvportal.interfaces.clicklistener;

import com.bravano.vvportal.entity.Book;

public interface OnOpenBookDetailListener {
    void onOpenBookDetail(Book book);
}

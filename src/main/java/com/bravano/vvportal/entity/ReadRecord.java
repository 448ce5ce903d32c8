package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A book the member read (table read_record); book.lastPageNo is the page to reopen. shidu is true
 * when only the trial pages may be read.
 */
public class ReadRecord implements Serializable {
    public Book book;
    public boolean shidu;

    public ReadRecord(Book book, boolean shidu) {
        this.book = book;
        this.shidu = shidu;
    }
}

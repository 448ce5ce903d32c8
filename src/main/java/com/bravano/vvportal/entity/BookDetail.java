package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The server's book info: its status (1 = found), the book, whether the member keeps it on the
 * bookshelf (coll 1) and its tags, comma-separated ("null" or empty for none).
 */
public class BookDetail implements Serializable {
    public int serverStatus;
    public Book book;
    public int coll;
    public String bookMark;
}

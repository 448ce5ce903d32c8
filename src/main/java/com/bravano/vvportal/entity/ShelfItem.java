package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One row of the member's bookshelf (table book_shelf): a book (type 1) or a series (type 2).
 */
public class ShelfItem implements Serializable {
    public int type;
    public Goods goods;
    // Seconds since the epoch, so DataFragment's int difference of two times cannot overflow.
    public long addTime;

    public ShelfItem(int type, Goods goods, long addTime) {
        this.type = type;
        this.goods = goods;
        this.addTime = addTime;
    }
}

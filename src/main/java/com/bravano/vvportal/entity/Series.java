/*
 * Represents a series of books as a serializable value, adding type, artwork, sale status, link
 * and its book list on top of the inherited goods fields. The constructor takes inherited and own
 * fields in one call and keeps the given list and map references rather than copies. Equality and
 * hashing cover the same set of fields, every one the constructor sets except updateTime, and
 * reach into each contained Book through its own equals and hashCode.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Series extends Goods implements Serializable{

    public int type;
    public String thumb;
    public int sellStatus;
    public String url;
    public String channelCover;
    public String bookIdStr;
    public int addBookCount;
    /**
     * mBooks and mBooksIndex both feed equals and hashCode, so adding a book to the list after
     * this series is placed in a HashSet or used as a HashMap key changes its hash and the
     * collection can no longer find it.
     */
    public ArrayList<Book> mBooks;
    public HashMap<Integer, Integer> mBooksIndex;//series包含的Book的index表

    /**
     * List and map parameters are assigned directly, so the caller and this series share the same
     * instances afterwards.
     */
    public Series(int id, String identifier, int companyId, String companyIdentifier, String name, int type, String cover, String thumb, int sellStatus, double curPrice, double oriPrice, String url, String channelCover, String bookIdStr, ArrayList<Book> mBooks, int addBookCount, HashMap<Integer, Integer> mBooksIndex, int payed, int dStatus, int dProgress, long updateTime) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.cover = cover;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.payed = payed;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.updateTime = updateTime;

        this.type = type;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.url = url;
        this.channelCover = channelCover;
        this.bookIdStr = bookIdStr;
        this.addBookCount = addBookCount;
        this.mBooks = mBooks;
        this.mBooksIndex = mBooksIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Series series = (Series) o;

        if (id != series.id) return false;
        if (companyId != series.companyId) return false;
        if (type != series.type) return false;
        if (sellStatus != series.sellStatus) return false;
        // Prices use Double.compare so NaN matches NaN and 0.0 differs from -0.0, in line with the
        // bit-based hash.
        if (Double.compare(series.curPrice, curPrice) != 0) return false;
        if (Double.compare(series.oriPrice, oriPrice) != 0) return false;
        if (addBookCount != series.addBookCount) return false;
        if (payed != series.payed) return false;
        if (dStatus != series.dStatus) return false;
        if (dProgress != series.dProgress) return false;
        if (identifier != null ? !identifier.equals(series.identifier) : series.identifier != null)
            return false;
        if (name != null ? !name.equals(series.name) : series.name != null) return false;
        if (cover != null ? !cover.equals(series.cover) : series.cover != null) return false;
        if (thumb != null ? !thumb.equals(series.thumb) : series.thumb != null) return false;
        if (url != null ? !url.equals(series.url) : series.url != null) return false;
        if (channelCover != null ? !channelCover.equals(series.channelCover) : series.channelCover != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(series.companyIdentifier) : series.companyIdentifier != null)
            return false;
        if (bookIdStr != null ? !bookIdStr.equals(series.bookIdStr) : series.bookIdStr != null)
            return false;
        // Book lists match only with equal books in the same order; since Book.equals ignores
        // discount fields, two series differing only in a book's discount still compare equal.
        if (mBooks != null ? !mBooks.equals(series.mBooks) : series.mBooks != null) return false;
        // Map equality checks key and value pairs, not insertion or iteration order.
        return !(mBooksIndex != null ? !mBooksIndex.equals(series.mBooksIndex) : series.mBooksIndex != null);

    }

    @Override
    public int hashCode() {
        // Folds the same twenty fields as equals with multiplier 31; each price contributes its
        // 64-bit pattern folded to 32 bits by XOR of its halves, and a null reference contributes
        // 0.
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + sellStatus;
        long temp;
        temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (channelCover != null ? channelCover.hashCode() : 0);
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (bookIdStr != null ? bookIdStr.hashCode() : 0);
        result = 31 * result + (mBooks != null ? mBooks.hashCode() : 0);
        result = 31 * result + addBookCount;
        result = 31 * result + (mBooksIndex != null ? mBooksIndex.hashCode() : 0);
        result = 31 * result + payed;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }
}

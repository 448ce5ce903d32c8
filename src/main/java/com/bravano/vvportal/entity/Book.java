/*
 * Holds one book's catalogue, price, reading-position and discount data as a serializable value,
 * adding book-specific fields to the ones it inherits from Goods. The full constructor fills both
 * inherited and own fields in one call, while the empty one leaves everything at Java defaults.
 * Equality and hashing are built from the same field list, so two equal books always share a hash
 * code; the discount fields and updateTime take no part in either.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Book extends Goods implements Serializable{
    public String author;
    public String copyright;
    public int charge;
    public String intro;
    public int page;
    public int lastPageNo;
    /**
     * Discount window bounds and price are carried for callers to interpret; none of the three,
     * nor updateTime, affect equals or hashCode, so a book whose discount changes still matches
     * its earlier copy.
     */
    public long discountStart;
    public long discountEnd;
    public double discountPrice;

    /**
     * Leaves strings null and numbers zero; callers fill the public fields afterwards.
     */
    public Book() {
    }

    /**
     * Arguments mix inherited and own fields in one sequence, so swapping same-typed parameters,
     * such as page and lastPageNo or curPrice and oriPrice, still compiles and goes unnoticed.
     */
    public Book(int id, String identifier, int companyId, String companyIdentifier, String name, String author, String copyright, int charge, String cover, double curPrice, double oriPrice, String intro, int page, int payed, int lastPageNo, int dStatus, int dProgress, long updateTime, long discountStart, long discountEnd, double discountPrice) {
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

        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;

        this.author = author;
        this.copyright = copyright;
        this.charge = charge;
        this.intro = intro;
        this.page = page;
        this.lastPageNo = lastPageNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        if (id != book.id) return false;
        if (companyId != book.companyId) return false;
        if (charge != book.charge) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // doubleToLongBits hashing below.
        if (Double.compare(book.curPrice, curPrice) != 0) return false;
        if (Double.compare(book.oriPrice, oriPrice) != 0) return false;
        if (page != book.page) return false;
        if (payed != book.payed) return false;
        if (lastPageNo != book.lastPageNo) return false;
        if (dStatus != book.dStatus) return false;
        if (dProgress != book.dProgress) return false;
        // Strings compare null-safely: two nulls match, and a null never matches a value.
        if (identifier != null ? !identifier.equals(book.identifier) : book.identifier != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(book.companyIdentifier) : book.companyIdentifier != null)
            return false;
        if (name != null ? !name.equals(book.name) : book.name != null) return false;
        if (author != null ? !author.equals(book.author) : book.author != null) return false;
        if (copyright != null ? !copyright.equals(book.copyright) : book.copyright != null)
            return false;
        if (cover != null ? !cover.equals(book.cover) : book.cover != null) return false;
        return !(intro != null ? !intro.equals(book.intro) : book.intro != null);

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over exactly the fields equals checks; each double folds its
        // 64 bits into 32 by XOR of its high and low halves, and a null string adds 0.
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (copyright != null ? copyright.hashCode() : 0);
        result = 31 * result + charge;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        result = 31 * result + page;
        result = 31 * result + payed;
        result = 31 * result + lastPageNo;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }
}

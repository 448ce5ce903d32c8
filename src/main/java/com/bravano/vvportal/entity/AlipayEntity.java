package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * An Alipay order for a book (type 1) or series (type 2): what the server answers for it (the
 * merchant's ids and key, the trade number, the item's name and price) and the row of the alipay
 * table. payed 2 means the member owns the item already.
 */
public class AlipayEntity implements Serializable {
    public int id;
    public int type;
    public int memberId;
    public int payed;
    public String partnerId;
    public String sellerId;
    public String privateKey;
    public String notifyUrl;
    public String outTradeNo;
    public String name;
    public double price;
    public String intro;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    public long buyTime;
    public String author;
    public String categoryName;
    public String cover;

    /** One order per item and member: local and server lists are compared this way. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlipayEntity)) {
            return false;
        }
        AlipayEntity e = (AlipayEntity) o;
        return id == e.id && type == e.type && memberId == e.memberId;
    }

    @Override
    public int hashCode() {
        return (id * 31 + type) * 31 + memberId;
    }
}

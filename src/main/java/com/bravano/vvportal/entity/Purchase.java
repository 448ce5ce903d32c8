package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One bought book (type 1) or series (type 2) of the member (table buy_record).
 */
public class Purchase implements Serializable {
    public int id;
    public int type;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    public String name;
    public String author;
    public String cover;
    public String categoryName;
    public double price;
    public long time;//购买时间 秒
    public int dStatus;//0未下载 1下载中 2暂停 3完成 4等待
}

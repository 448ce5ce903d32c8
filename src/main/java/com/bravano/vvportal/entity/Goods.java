package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What Book and Series share: identity, prices, the member's payment state and the download state.
 */
public class Goods implements Serializable {
    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public String name;
    public String cover;
    public double curPrice;
    public double oriPrice;
    public int payed;
    public int dStatus;
    public int dProgress;
    public long updateTime;

    public Goods() {
    }
}

package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One service of the member (table service): readType -1 a service it may read, 1 one it has joined.
 */
public class ServiceModel implements Serializable {
    public int id;
    public String title;
    public long date;//秒
    public String content;
    public String url;
    public int readType;
}

package com.bravano.vvportal.entity;

/**
 * A child category (table category_child).
 */
public class CategoryChild {
    public int id;
    public int parentId;
    public String name;
    public int bookCount;
    public int order;
    public int openCount;
}

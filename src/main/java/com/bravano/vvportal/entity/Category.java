package com.bravano.vvportal.entity;

import java.util.ArrayList;

/**
 * A category of the Discover tab (table category) with its children (table category_child).
 */
public class Category {
    public int id;
    public String name;
    public int bookCount;
    public int order;
    public int openCount;
    public ArrayList<CategoryChild> childList;
}

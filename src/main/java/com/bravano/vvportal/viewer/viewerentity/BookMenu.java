package com.bravano.vvportal.viewer.viewerentity;

/**
 * One entry of a book's table of contents: its title, its first page and its depth (1 = chapter).
 */
public class BookMenu {
    public int menuId;
    public String title;
    public int startPage;
    public int level;
}

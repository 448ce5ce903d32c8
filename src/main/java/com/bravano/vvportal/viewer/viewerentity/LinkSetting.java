package com.bravano.vvportal.viewer.viewerentity;

/**
 * How the links of one type look on a book's pages: whether they show a frame as a hint, and its
 * colour ("#RRGGBB").
 */
public class LinkSetting {
    public int linkType;
    public boolean showFrame;
    public String frameColor;
}

package com.bravano.vvportal.viewer.viewerentity;

/**
 * What the viewer knows of a book's files: its pages, its free pages, the PDF page size, whether
 * it shows a table of contents (2) and a cover (1), and the server paths of its files.
 */
public class BookInfo {
    public int bookId;
    public int bookPage;
    public int bookFreePage;
    public int bookWidth;
    public int bookHeight;
    public int bookMenuVisible;
    public int bookDisplay;
    public String bookFileUrl;
    public String bookBigPdfUrl;
    public String bookFontUrl;
}

package com.bravano.vvportal.viewer.viewerentity;

import java.io.Serializable;

/**
 * The book a loading screen waits for. It travels by local broadcast, so the loading screen and
 * the download side share the same object: openFlag set by the screen asks the download side to
 * announce the book again once page 1 is ready.
 */
public class DownloadInfo implements Serializable {
    public int bookId;
    public int memberId;
    public boolean isOffline;
    public boolean openFlag;

    public DownloadInfo(int bookId, int memberId, boolean isOffline) {
        this.bookId = bookId;
        this.memberId = memberId;
        this.isOffline = isOffline;
    }
}

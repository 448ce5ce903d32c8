package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The server's series info: its status (1 = found), the series with its books, whether the member
 * keeps it on the bookshelf (coll 1) and its intro.
 */
public class SeriesDetail implements Serializable {
    public int serverStatus;
    public Series series;
    public int coll;
    public String intro;
}

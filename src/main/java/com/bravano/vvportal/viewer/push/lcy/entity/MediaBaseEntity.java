package com.bravano.vvportal.viewer.push.lcy.entity;

import java.io.Serializable;

/**
 * One link on a page: where it sits (fractions of the page's size), what it shows (showType and
 * showValue) and what a tap does (eventType and eventValue; a media id as text for a video), and
 * the local files of its media.
 */
public class MediaBaseEntity implements Serializable {
    public static final int TYPE_VIDEO = 3;

    public int objId;
    public int pageNo;
    public float positionX;
    public float positionY;
    public float positionW;
    public float positionH;
    public int showType;
    public String showValue;
    public int eventType;
    public String eventValue;
    public String showFilePath;
    public String eventFilePath;
}

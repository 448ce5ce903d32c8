package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One message of the member (table message). Sorted oldest first, so MessageAdapter.addData can
 * prepend a sorted list and leave the newest at the top.
 */
public class Message implements Serializable, Comparable<Message> {
    public int id;
    public String title;
    public String content;
    public long time;//秒
    public int readStatus;//1未读 2已读
    public int accessoryType;//1书 2系列 3服务 4链接 5普通
    public String accessoryContent;//书或系列id, 服务id, 链接
    public String accessoryAccessory;//服务的链接
    public Goods goods;//书(Book)或系列(Series), 不在库里时为空

    @Override
    public int compareTo(Message another) {
        if (time != another.time) {
            return time < another.time ? -1 : 1;
        }
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }
}

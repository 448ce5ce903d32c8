/*
 * Describes a channel with its display settings and the series it lists, as a serializable value
 * that can be sorted. Equality and hashing use the same fields, including the whole seriesList
 * compared element by element through Series.equals, but leave out seriesChannelCovers. Sorting
 * through compareTo puts higher order values first.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Channel implements Serializable, Comparable{
    public int id;//频道id
    public int type;
    public String name;//频道名称
    public int showType;
    public int order;
    public int showInClient;
    public String identifier;//频道标识符
    public String seriesIdStr;
    public int location;
    public ArrayList<Series> seriesList;
    public ArrayList<String> seriesChannelCovers;

    /**
     * The two lists are stored as the caller's own references, so later changes to them show
     * through this channel and shift its hash code.
     */
    public Channel(int id, int type, String name, int showType, int order, int showInClient, String identifier, String seriesIdStr, int location, ArrayList<Series> seriesList, ArrayList<String> seriesChannelCovers) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.showType = showType;
        this.order = order;
        this.showInClient = showInClient;
        this.identifier = identifier;
        this.seriesIdStr = seriesIdStr;
        this.location = location;
        this.seriesList = seriesList;
        this.seriesChannelCovers = seriesChannelCovers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        if (id != channel.id) return false;
        if (type != channel.type) return false;
        if (showType != channel.showType) return false;
        if (order != channel.order) return false;
        if (showInClient != channel.showInClient) return false;
        if (location != channel.location) return false;
        if (name != null ? !name.equals(channel.name) : channel.name != null) return false;
        if (identifier != null ? !identifier.equals(channel.identifier) : channel.identifier != null)
            return false;
        if (seriesIdStr != null ? !seriesIdStr.equals(channel.seriesIdStr) : channel.seriesIdStr != null)
            return false;
        // List equality is order-sensitive: the same series in a different sequence makes two
        // channels unequal.
        return !(seriesList != null ? !seriesList.equals(channel.seriesList) : channel.seriesList != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + showType;
        result = 31 * result + order;
        result = 31 * result + showInClient;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (seriesIdStr != null ? seriesIdStr.hashCode() : 0);
        result = 31 * result + location;
        result = 31 * result + (seriesList != null ? seriesList.hashCode() : 0);
        return result;
    }

    /**
     * Negating the difference gives descending order: order 5 against 3 yields -(5-3) = -2, so the
     * 5 sorts first, and equal orders give 0. A non-Channel argument fails the cast with
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        Channel cp = (Channel) another;
        return -(order - cp.order);
    }
}

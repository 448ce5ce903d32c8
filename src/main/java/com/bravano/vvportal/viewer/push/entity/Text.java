package com.bravano.vvportal.viewer.push.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The search result of one page: its hits and the positions of every keyword character. A page
 * without text keeps pageNo 0 and no lists.
 */
public class Text implements Serializable {
    private int pageNo;
    private ArrayList<SearchListItem> searchResults;
    private ArrayList<Integer> searchSites;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public ArrayList<SearchListItem> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(ArrayList<SearchListItem> searchResults) {
        this.searchResults = searchResults;
    }

    public void setSearchSites(ArrayList<Integer> searchSites) {
        this.searchSites = searchSites;
    }
}

package com.bravano.vvportal.viewer.push.entity;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One hit of a search: its page, the snippet with the keyword coloured, and the 1-based positions
 * of the keyword's characters in the page text.
 */
public class SearchListItem implements Serializable {
    private int pageNo;
    // Local broadcasts pass it as it is; it is not kept when serialized.
    private transient SpannableStringBuilder item;
    private ArrayList<Integer> selectIndexArray;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public SpannableStringBuilder getItem() {
        return item;
    }

    public void setItem(SpannableStringBuilder item) {
        this.item = item;
    }

    public void setSelectIndexArray(ArrayList<Integer> selectIndexArray) {
        this.selectIndexArray = selectIndexArray;
    }
}

package com.bravano.vvportal.interfaces.clicklistener;

/**
 * Asks the host to open the search page, with a word to search for at once (null for none).
 */
public interface OnOpenSearchListener {
    void onOpenSearch(String word);
}

package com.bravano.vvportal.interfaces.clicklistener;

/**
 * A child page's return button: the host pops that page.
 */
public interface OnFragReturnClickListener {
    void onReturnClick();
}

package com.bravano.vvportal.interfaces;

/**
 * A request's callback: onResponse gets the reply body, onError any failure of the request.
 */
public interface VVPRequestCallback {
    void onResponse(String response);

    void onError();
}

package com.bravano.vvportal.interfaces;

/**
 * 网络请求回调: onResponse gets the reply body, onError any failure of the request.
 */
public interface VVPRequestCallback {
    void onResponse(String response);

    void onError();
}

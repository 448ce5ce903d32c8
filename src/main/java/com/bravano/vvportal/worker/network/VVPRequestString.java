package com.bravano.vvportal.worker.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravano.vvportal.interfaces.VVPRequestCallback;

import java.util.Map;

/**
 * The app's Volley request: a POST of form parameters (a GET when there are none) whose reply or
 * error goes to a VVPRequestCallback, which may be null.
 */
public class VVPRequestString extends StringRequest {
    private final Map<String, String> params;

    public VVPRequestString(String url, Map<String, String> params, final VVPRequestCallback callback) {
        super(params == null ? Method.GET : Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // a 1215 reply: the member was signed in elsewhere and is logged out here
                ResponseWorker.checkBeenKicked(response);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}

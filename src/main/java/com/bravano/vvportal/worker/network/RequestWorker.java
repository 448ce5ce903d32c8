package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.interfaces.VVPRequestCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests to the server. Each request is a POST of form parameters to
 * Const.API_URL + the request's name (API_URL_SECURITY when MyApplication.requestSSL); every
 * request carries app_id, app_token and device_token. stubs/server/README.md lists them.
 */
public class RequestWorker {

    public static boolean networkIsAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends one API request. params may be null; the common parameters are added to it.
     */
    static void send(String tag, String name, Map<String, String> params, VVPRequestCallback callback) {
        MyApplication app = MyApplication.instance;
        Map<String, String> all = new HashMap<>();
        all.put("app_id", String.valueOf(Const.APP_ID));
        if (app.appInfo != null) {
            putIfSet(all, "app_token", app.appInfo.appToken);
            putIfSet(all, "device_token", app.appInfo.deviceToken);
        }
        if (params != null) {
            all.putAll(params);
        }
        String url = (app.requestSSL ? Const.API_URL_SECURITY : Const.API_URL) + name;
        VVPRequestString request = new VVPRequestString(url, all, callback);
        if (tag != null) {
            request.setTag(tag);
        }
        app.addRequest(request);
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            putIfSet(map, keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

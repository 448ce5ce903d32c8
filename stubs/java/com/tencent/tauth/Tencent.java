package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ Connect SDK's Tencent (no registry serves it): a plain stand-in. login hands
 * back one QQ identity (an openid and its access token) to the listener on the main thread, as the
 * QQ sign-in would after the user agreed; there is no QQ app, page or network behind it. The
 * identity is one that the stand-in server's "qq" list knows.
 */
public class Tencent {
    /** The identity that login hands back. */
    public static String identityOpenId = "QQ-OPENID-BOUND";
    public static String identityAccessToken = "QQ-TOKEN-BOUND";

    private String openId;
    private String accessToken;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Signs in and calls listener.onComplete with {openid, access_token, expires_in}; returns 0. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final String id = identityOpenId;
        final String token = identityAccessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                openId = id;
                accessToken = token;
                try {
                    listener.onComplete(new JSONObject().put("openid", id).put("access_token", token).put("expires_in", 7776000));
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    /** login answers its listener itself, so no activity result carries one: always false. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

/*
 * Keeps a service's web page across recreation: onCreate builds the member's url and loads it only
 * when no saved WebView state can be restored, and onSaveInstanceState hands the page history back
 * to the WebView. Each way out, whether back at the first page or the quit button, goes through
 * the local broadcast, so finish is called only from QuitReceiver. onDestroy unregisters that
 * receiver before it destroys the WebView.
 */
package com.bravano.vvportal.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;

/**
 * A service's page (extras bundle_key_service_url, bundle_key_service_id) in a WebView, opened
 * for the member (member_id and login_token added to the url). The quit_service_activity broadcast
 * closes it; its quit button sends that broadcast, so the service list hears of it too. A page
 * that went on to another one may have changed the member's services: the list is then fetched
 * again (MyApplication.forceGetService).
 */
public class ServiceActivity extends VVPBaseActivity implements View.OnClickListener {
    private WebView webView;
    private QuitReceiver quitReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        String url = getIntent().getStringExtra("bundle_key_service_url");
        int serviceId = getIntent().getIntExtra("bundle_key_service_id", -1);

        findViewById(R.id.btn_service_quit).setOnClickListener(this);
        webView = findViewById(R.id.wv_service);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning false lets the WebView load the next url itself; the override only records
        // that the user went past the first page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String nextUrl) {
                MyApplication.instance.forceGetService = true;
                return false;
            }
        });

        quitReceiver = new QuitReceiver();
        BroadcastTool.registerLocalReceiver(quitReceiver, new IntentFilter("quit_service_activity"));

        // restoreState returns null when the bundle holds no WebView state, so a recreation
        // without saved history loads the start url again.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(memberUrl(url, serviceId));
        }
    }

    private static String memberUrl(String url, int serviceId) {
        Member member = MyApplication.instance.member;
        // The separator depends on whether the url already has a query: "a/b" becomes
        // "a/b?service_id=7" and "a/b?x=1" becomes "a/b?x=1&service_id=7". A missing extra gives
        // service_id=-1.
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?").append("service_id=").append(serviceId);
        // Without a member only service_id is added; a member without a token still gets
        // member_id.
        if (member != null) {
            sb.append("&member_id=").append(member.id);
            if (member.loginToken != null) sb.append("&login_token=").append(member.loginToken);
        }
        return sb.toString();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the WebView is destroyed; from here on, quit broadcasts
        // no longer reach this activity.
        BroadcastTool.unregisterLocalReceiver(quitReceiver);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and only at the first page closes the activity,
        // through the same broadcast as the quit button.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            quit();
        }
    }

    @Override
    public void onClick(View v) {
        quit();
    }

    private void quit() {
        BroadcastTool.sendLocalBroadcast(new Intent("quit_service_activity"));
    }

    /**
     * Finishes on any quit_service_activity broadcast that reaches it, whether this page sent it
     * or another sender did.
     */
    class QuitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}

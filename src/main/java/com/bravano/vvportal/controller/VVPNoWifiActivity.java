/*
 * Base activity that shows a mobile-data alert when a no-wifi local broadcast arrives and stores
 * the user's choice in global download settings. The receiver is registered in onStart and
 * unregistered in onStop, and showAlert is true over the same span, so ordinary screens alert only
 * while visible. The positive button allows mobile download and resumes the queue. The negative
 * button forbids it, stops all book downloads and tells book loading to finish.
 */
package com.bravano.vvportal.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.FragmentWorker;

public class VVPNoWifiActivity extends Activity implements VVPAlertDialog.OnAlertBtnClickListener {
    /**
     * Private to this class, so subclasses use their own field of the same name.
     */
    private FragmentManager fragmentManager;
    private VVPNoWifiDialogReceiver vvpNoWifiDialogReceiver;
    /**
     * True only between onStart and onStop.
     */
    private boolean showAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentManager = getFragmentManager();
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate so that a restored no-wifi alert gets both button
        // listeners back.
        VVPAlertDialog noWifi = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_not_wifi");
        if (noWifi != null) {
            noWifi.setNegBtnListener(this);
            noWifi.setPosBtnListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showAlert = true;
        // A new receiver is created on every start. onStop unregisters the one stored in the
        // field, so registrations and unregistrations stay paired.
        initWifiReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        showAlert = false;
        BroadcastTool.unregisterLocalReceiver(vvpNoWifiDialogReceiver);
    }

    private void initWifiReceiver() {
        vvpNoWifiDialogReceiver = new VVPNoWifiDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_net_connection_no_wifi");
        BroadcastTool.registerLocalReceiver(vvpNoWifiDialogReceiver, filter);
    }

    class VVPNoWifiDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "action_net_connection_no_wifi":
                    // 只在VVPActivity onStart之后、onStop之前showAlert值是true
                    // viewerLoading界面，根据参数决定是否显示dialog，其他界面需要判断全局设置不显示提醒且VVPActivity可见
                    if (VVPNoWifiActivity.this instanceof ViewerLoadingActivity &&
                            intent.getBooleanExtra("bundle_key_no_wifi_dialog_show", true)) {
                        FragmentWorker.showNoWifiDialog(getResources(), fragmentManager, "frag_tag_not_wifi", VVPNoWifiActivity.this);
                    } else if (!MyApplication.instance.notShowNoWifiDialog && showAlert) {
                        FragmentWorker.showNoWifiDialog(getResources(), fragmentManager, "frag_tag_not_wifi", VVPNoWifiActivity.this);
                    }

                    break;
            }
        }
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        if (tag.equals("frag_tag_not_wifi")) {
            // Both answers set mobileDownloadChecked. This one also allows mobile download and
            // starts the next queued download.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = true;
            DownloadManager.getInstance().downloadNext();
        }
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
        if (tag.equals("frag_tag_not_wifi")) {
            // Forbids mobile download, stops every book download, then signals the loading screen
            // through BroadcastTool.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = false;
            DownloadManager.getInstance().stopAllDownloadBook(true);
            BroadcastTool.finishLoadingNotOpenBook(-1);
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour here, but VVPBaseActivity overrides it without calling
        // this method.
        super.onBackPressed();
    }
}

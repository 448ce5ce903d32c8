/*
 * The startup chain hops between Volley callbacks and the shared executor. Each step does its
 * database and parsing work on MyApplication.instance.executorService and starts the next request
 * from there, and each failure path ends in startFail. Only openMainActivity and startFail touch
 * the UI, both through runOnUiThread and both guarded against an activity that is already
 * finishing or destroyed, so a late reply does nothing. Every request carries VOLLEY_TAG, so
 * onDestroy can cancel whichever one is still pending.
 */
package com.bravano.vvportal.controller.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The launcher. In turn: the device and app tokens (stored ones, else handed out by the server and
 * stored), the app settings (from the server and stored, the stored ones when the server can't be
 * reached), the member (the one logged in, else the device's guest, which the server hands out
 * once). Then it opens the store (app type 3) or the book set (types 1 and 2) and closes. Without
 * tokens, settings or a member it shows the network error and closes.
 */
public class WelcomeActivity extends VVPBaseActivity {
    private static final String VOLLEY_TAG = "act_welcome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Only a fresh start runs the chain; after a recreation no request is made from here.
        if (savedInstanceState == null) {
            initTokens();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag drops the chain's request that is in flight, so its callback, and the
        // steps after it, do not run.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs on the executor because it reads the database; the setToken request is also issued from
     * that thread.
     */
    private void initTokens() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
                    String deviceToken = dao.getDeviceToken();
                    String appToken = dao.getAppToken();
                    // Both tokens must be stored to skip the server. If only one is stored, the
                    // device token (when there is one) is sent to setToken, which hands out the
                    // pair again.
                    if (deviceToken != null && appToken != null) {
                        MyApplication.instance.setAppToken(deviceToken, appToken);
                        getClientSetting();
                    } else {
                        // A device token kept on the storage by an earlier install keeps the
                        // device (and its guest) known to the server.
                        if (deviceToken == null) deviceToken = readDeviceTokenFile();
                        // deviceToken is still null here when neither the database nor the file
                        // holds one.
                        RequestWorker.setToken(VOLLEY_TAG, deviceToken, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String response) {
                                parseSetToken(response);
                            }

                            @Override
                            public void onError() {
                                startFail();
                            }
                        });
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    startFail();
                }
            }
        });
    }

    private void parseSetToken(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Index 0 is the device token and index 1 the app token; a null result is
                    // treated as a failed reply.
                    String[] tokens = ResponseWorker.parseSetToken(response);
                    if (tokens == null) {
                        startFail();
                        return;
                    }
                    // The pair goes to the database and the device token also goes to the file,
                    // which readDeviceTokenFile falls back on when the database has no device
                    // token.
                    BookStoreAndSetDAO.getInstance().saveTokens(tokens[0], tokens[1]);
                    writeDeviceTokenFile(tokens[0]);
                    MyApplication.instance.setAppToken(tokens[0], tokens[1]);
                    getClientSetting();
                } catch (Exception e) {
                    LogTool.error(e);
                    startFail();
                }
            }
        });
    }

    private void getClientSetting() {
        RequestWorker.getClientSetting(VOLLEY_TAG, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseClientSetting(response);
            }

            @Override
            public void onError() {
                // A failed request is passed on as null, so the stored settings are used instead
                // of failing at once.
                parseClientSetting(null);
            }
        });
    }

    /**
     * response null (the request failed) or a failed reply: the stored settings are used.
     */
    private void parseClientSetting(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
                    ContentValues setting = response == null ? null : ResponseWorker.parseClientSetting(response);
                    // Fresh settings replace the stored ones. Startup fails only when neither the
                    // reply nor the store gives settings.
                    if (setting != null) {
                        dao.saveClientSetting(setting);
                    } else {
                        setting = dao.getClientSetting();
                    }
                    if (setting == null) {
                        startFail();
                        return;
                    }
                    // These values fill the app info read later, such as appType in
                    // openMainActivity.
                    MyApplication.instance.setRestOfAppInfoFields(setting.getAsInteger("app_type"),
                            setting.getAsInteger("company_id"), setting.getAsString("company_identifier"),
                            setting.getAsString("app_identifier"), setting.getAsString("coin_name"),
                            setting.getAsString("speed_url"), setting.getAsString("share_url"));
                    // initMember is called on this executor thread, where it reads the database.
                    initMember();
                } catch (Exception e) {
                    LogTool.error(e);
                    startFail();
                }
            }
        });
    }

    /**
     * Runs on the executor.
     */
    private void initMember() {
        // A stored login member skips the network; otherwise the server's guest login is
        // requested.
        Member member = BookStoreAndSetDAO.getInstance().getLoginMember();
        if (member != null) {
            MyApplication.instance.member = member;
            openMainActivity();
            return;
        }
        RequestWorker.guestLogin(VOLLEY_TAG, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseGuestLogin(response);
            }

            @Override
            public void onError() {
                startFail();
            }
        });
    }

    private void parseGuestLogin(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Member guest = ResponseWorker.parseGuestLogin(response);
                    if (guest == null) {
                        startFail();
                        return;
                    }
                    BookStoreAndSetDAO.getInstance().saveGuestMember(guest);
                    // After the save, MyApplication gets the member as read back from the
                    // database, not the parsed object.
                    MyApplication.instance.member = BookStoreAndSetDAO.getInstance().getLoginMember();
                    openMainActivity();
                } catch (Exception e) {
                    LogTool.error(e);
                    startFail();
                }
            }
        });
    }

    private void openMainActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chain can end after the user has left; a finishing or destroyed activity
                // starts nothing.
                if (isFinishing() || isDestroyed()) return;
                AlipayWorker.checkBuyError();
                // Only the book-store type opens BookStoreActivity; every other app type value
                // opens BookSetActivity.
                Class<?> target = MyApplication.instance.appInfo.appType == Const.APP_TYPE_BOOK_STORE
                        ? BookStoreActivity.class : BookSetActivity.class;
                startActivity(new Intent(WelcomeActivity.this, target));
                // finish removes the launcher, so back from the main screen does not return here.
                finish();
            }
        });
    }

    private void startFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same guard as openMainActivity, so no toast appears for a screen that is already
                // gone.
                if (isFinishing() || isDestroyed()) return;
                networkErrorToast();
                finish();
            }
        });
    }

    /** The device token an earlier install left on the storage, or null. */
    private static String readDeviceTokenFile() {
        try {
            File file = FileTool.getDeviceTokenFile();
            if (!file.isFile()) return null;
            // The buffer is sized from the file length and filled by one read. trim drops
            // surrounding whitespace, and an empty or all-whitespace file counts as no token.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int n = in.read(bytes);
                String token = n <= 0 ? "" : new String(bytes, 0, n, StandardCharsets.UTF_8).trim();
                return token.isEmpty() ? null : token;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any read error counts as no token, so setToken gets null rather than startup
            // failing.
            LogTool.error(e);
            return null;
        }
    }

    private static void writeDeviceTokenFile(String deviceToken) {
        try {
            // FileOutputStream replaces any earlier content. A write error is only logged, since
            // the tokens were already saved to the database just before.
            FileOutputStream out = new FileOutputStream(FileTool.getDeviceTokenFile());
            try {
                out.write(deviceToken.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }
}

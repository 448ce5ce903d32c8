/*
 * Handles replies for profile saves and logout. saveUserInfo sends one field to the server,
 * replies are parsed on the application executor, and both outcomes are announced as local
 * broadcasts on fixed edit-info success and fail actions. The flag tells listeners which operation
 * finished. For uploads the field type travels too, so a screen can tell which TYPE_INFO field was
 * saved.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONException;

public class EditInfoWorker {

    /**
     * Codes for which profile field saveUserInfo carries. They are handed to
     * RequestWorker.saveInfo and echoed back under "key_worker_data_2" for upload results.
     */
    public static final int TYPE_INFO_PROV = 1;
    public static final int TYPE_INFO_DATE = 0;
    public static final int TYPE_INFO_GEND = 2;
    public static final int TYPE_INFO_NICK = 3;
    public static final int TYPE_INFO_HEAD = 4;

    /**
     * The parsed logout result becomes the success data. Type -1 is passed but only reaches the
     * intent when flag equals Const.FLAG_WORKER_EDIT_UPLOAD. A JSON or SQL error becomes a fail
     * broadcast with code 0.
     */
    public static void parseLogout(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(ResponseWorker.parseLogout(response), flag, -1);
                } catch (JSONException | SQLException e) {
                    LogTool.error(e);
                    onFail(0, flag, -1);
                }
            }
        });
    }

    /**
     * The network call starts on the caller's thread, and a reply is parsed on the executor. Any
     * failed request, whatever its status code, becomes a fail broadcast with code 0 and the field
     * type.
     */
    public static void saveUserInfo(final int type, final Object data) {
        RequestWorker.saveInfo(type, data, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseSaveInfo(Const.FLAG_WORKER_EDIT_UPLOAD, responseBody, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onFail(0, Const.FLAG_WORKER_EDIT_UPLOAD, type);
            }
        });
    }

    /**
     * Only a JSONException is turned into a fail broadcast here.
     */
    private static void parseSaveInfo(final int flag, final byte[] response, final int type) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(ResponseWorker.parseSaveInfo(response), flag, type);
                } catch (JSONException e) {
                    LogTool.error(e);
                    onFail(0, flag, type);
                }
            }
        });
    }

    /**
     * The type extra is added only for upload results, so listeners of other flags should not read
     * "key_worker_data_2".
     */
    public static void onFail(int errorCode, int flag, int type) {
        Intent intent = new Intent();
        intent.setAction("action_worker_edit_info_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        if(flag == Const.FLAG_WORKER_EDIT_UPLOAD)
            intent.putExtra("key_worker_data_2", type);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public static void onSuccess(Object data, int flag, int type) {
        Intent intent = new Intent();
        intent.setAction("action_worker_edit_info_success");
        // data must be Serializable, or the cast throws. An int result is boxed to Integer.
        intent.putExtra("key_worker_data", (Serializable) data);
        intent.putExtra("key_worker_flag", flag);
        if(flag == Const.FLAG_WORKER_EDIT_UPLOAD)
            intent.putExtra("key_worker_data_2", type);
        BroadcastTool.sendLocalBroadcast(intent);
    }

}

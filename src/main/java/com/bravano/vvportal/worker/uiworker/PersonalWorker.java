package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The personal centre's server data: messages (flag 81 for the message page, 83 for the personal
 * page's unread count), the buy list (82) and the services. Results go out as local broadcasts.
 */
public class PersonalWorker {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asks the server for the member's messages newer than those stored. With whetherCheck the
     * request is skipped while the message interval (api id 4) has not passed.
     */
    public static void getMessage(final boolean whetherCheck, final int memberId, final String tag, final FragPersonalListener listener) {
        final int memberType = MyApplication.instance.member.type;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (whetherCheck && !RequestWorker.needSendRequest(Const.API_ID_GET_MESSAGE)) return;
                    int lastId = BookStoreAndSetDAO.getInstance().getLastMessageId(memberId, memberType);
                    RequestWorker.getMessage(tag, lastId, toCallback(listener));
                } catch (Exception e) {
                    LogTool.error(e);
                    postError(listener);
                }
            }
        });
    }

    /**
     * Stores the messages of a get_message reply and sends the new ones (ArrayList of Message) in
     * key_worker_data, or _fail with the status. A 1215 (checkKick) has already been acted on for
     * every reply by VVPRequestString (ResponseWorker.checkBeenKicked).
     */
    public static void parseGetMessage(final String response, final int flag, final boolean checkKick, final int memberId, final int memberType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                String action = flag == Const.FLAG_WORKER_PERSONAL_MESSAGE_PERSONAL ? "action_worker_personal_message_personal" : "action_worker_personal_message_message";
                try {
                    ArrayList<Message> messages = ResponseWorker.parseMessage(response);
                    if (messages == null) {
                        onFail(action, flag, ResponseWorker.parseStatus(response));
                        return;
                    }
                    ArrayList<Message> added = BookStoreAndSetDAO.getInstance().insertMessages(messages, memberId, memberType);
                    Intent intent = new Intent(action + "_success");
                    intent.putExtra("key_worker_flag", flag);
                    intent.putExtra("key_worker_data", added);
                    BroadcastTool.sendLocalBroadcast(intent);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(action, flag, 0);
                }
            }
        });
    }

    /**
     * Stores the member's buy list (ResponseWorker.parseBuyList, which tells the screens with
     * action_has_got_purchase), then action_worker_personal_buy_list_success, or _fail.
     */
    public static void parseBuyList(final int flag, final int userId, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                String action = "action_worker_personal_buy_list";
                try {
                    int status = ResponseWorker.parseBuyList(response, userId);
                    if (status != 1) {
                        onFail(action, flag, status);
                        return;
                    }
                    Intent intent = new Intent(action + "_success");
                    intent.putExtra("key_worker_flag", flag);
                    BroadcastTool.sendLocalBroadcast(intent);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(action, flag, 0);
                }
            }
        });
    }

    /** As getMessage, for the services (api id 9). */
    public static void getServiceData(final boolean whetherCheck, final int memberId, final String tag, final FragPersonalListener listener) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (whetherCheck && !RequestWorker.needSendRequest(Const.API_ID_GET_SERVICE)) return;
                    RequestWorker.getService(tag, toCallback(listener));
                } catch (Exception e) {
                    LogTool.error(e);
                    postError(listener);
                }
            }
        });
    }

    /** Replaces the member's stored services with the reply's, then get_service_success or get_service_fail. */
    public static void parseService(final String response, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ServiceModel> services = ResponseWorker.parseService(response);
                    if (services != null) {
                        BookStoreAndSetDAO.getInstance().saveServiceList(memberId, services);
                        BroadcastTool.sendLocalBroadcast(new Intent("get_service_success"));
                        return;
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                BroadcastTool.sendLocalBroadcast(new Intent("get_service_fail"));
            }
        });
    }

    /**
     * An activate reply: activate_success, or activate_fail with the status (0 for a bad reply) in
     * bundle_key_api_result.
     */
    public static void parseActivate(String response) {
        int status;
        try {
            status = new JSONObject(response).optInt("status");
        } catch (Exception e) {
            LogTool.error(e);
            status = 0;
        }
        if (status == 1) {
            BroadcastTool.sendLocalBroadcast(new Intent("activate_success"));
            return;
        }
        Intent intent = new Intent("activate_fail");
        intent.putExtra("bundle_key_api_result", status);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * A modifyPassword reply: action_worker_register_modify_pass_success with the status in
     * key_worker_data (1 changed, 1110 wrong old password), or _fail for a bad reply; flag 44.
     */
    public static void parseModifyPassword(String response) {
        Intent intent;
        try {
            int status = new JSONObject(response).optInt("status");
            intent = new Intent("action_worker_register_modify_pass_success");
            intent.putExtra("key_worker_data", status);
        } catch (Exception e) {
            LogTool.error(e);
            intent = new Intent("action_worker_register_modify_pass_fail");
            intent.putExtra("key_worker_error_code", 0);
        }
        intent.putExtra("key_worker_flag", Const.FLAG_WORKER_REGISTER_MODIFY_PASS);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void onFail(String action, int flag, int errorCode) {
        Intent intent = new Intent(action + "_fail");
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static VVPRequestCallback toCallback(final FragPersonalListener listener) {
        return new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onError() {
                listener.onError();
            }
        };
    }

    private static void postError(final FragPersonalListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    /**
     * The screen's side of a personal request: the reply, or its failure (on the main thread).
     */
    public interface FragPersonalListener {
        void onResponse(String response);

        void onError();
    }
}

package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;
import com.tencent.tauth.Tencent;

/**
 * QQ login on the server, with the results as local broadcasts that ThirdPartyLoginDialog and
 * VVPBaseActivity handle: action_worker_third_login_success (logged in),
 * action_worker_third_login_bind_pn (the QQ member has no phone yet: bind one first),
 * action_worker_third_login_kick_member (logged in on another device) with the Member in
 * key_worker_data, or action_worker_third_login_fail.
 */
public class ThirdPartyLoginWorker {

    /** Logs in on the server with the QQ identity that the QQ sign-in left in tencent. */
    public static void parseQQVerify(Tencent tencent) {
        RequestWorker.qqLogin(null, tencent.getOpenId(), tencent.getAccessToken(), new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        parseQQLogin(response);
                    }
                });
            }

            @Override
            public void onError() {
                send("action_worker_third_login_fail", null);
            }
        });
    }

    private static void parseQQLogin(String response) {
        try {
            int status = ResponseWorker.parseStatus(response);
            Member member = ResponseWorker.parseMember(response);
            if (status == Const.RESPONSE_STATUS_SUCCESS && member != null) {
                if (TextUtils.isEmpty(member.mobile)) {
                    send("action_worker_third_login_bind_pn", member);
                } else {
                    ResponseWorker.saveLoginMember(member);
                    sendThirdLoginSuccess();
                }
            } else if (status == Const.STATUS_KICK_MEMBER && member != null) {
                send("action_worker_third_login_kick_member", member);
            } else {
                send("action_worker_third_login_fail", null);
            }
        } catch (Exception e) {
            LogTool.error(e);
            send("action_worker_third_login_fail", null);
        }
    }

    /** The QQ member is logged in (result 1). */
    public static void sendThirdLoginSuccess() {
        Intent intent = new Intent("action_worker_third_login_success");
        intent.putExtra("key_worker_data", Const.RESPONSE_STATUS_SUCCESS);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void send(String action, Member member) {
        Intent intent = new Intent(action);
        if (member != null) intent.putExtra("key_worker_data", member);
        BroadcastTool.sendLocalBroadcast(intent);
    }
}

package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

/**
 * The member's login state. Login results go out as local broadcasts:
 * action_worker_login_success with the server's result in key_worker_data (1 logged in, 1110
 * wrong account or password, 1216 logged in on another device) and the account and password in
 * key_worker_data_2/_3, or action_worker_login_fail when the reply could not be read.
 */
public class LoginWorker {
    /** The member whose "kicked" notice went out, so that replies in flight do not repeat it. */
    private static Member kickedMember;

    /**
     * Reads a login or release_device reply on the executor; on 1 the member is stored (member
     * table, MyApplication.member). With qqKick the reply answers a QQ member's kick and goes out
     * as action_worker_third_login_success with key_worker_data_4 true.
     */
    public static void parseLogin(final String response, final String account, final String password, final boolean qqKick) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                try {
                    int result = ResponseWorker.parseLogin(response);
                    if (qqKick) {
                        intent = new Intent("action_worker_third_login_success");
                        intent.putExtra("key_worker_data_4", true);
                    } else {
                        intent = new Intent("action_worker_login_success");
                        intent.putExtra("key_worker_data_2", account);
                        intent.putExtra("key_worker_data_3", password);
                    }
                    intent.putExtra("key_worker_data", result);
                } catch (Exception e) {
                    LogTool.error(e);
                    intent = new Intent(qqKick ? "action_worker_third_login_fail" : "action_worker_login_fail");
                }
                BroadcastTool.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Tells the screens that a member logged in (action_login_success; inside the viewer also
     * action_viewer_login_success) and repairs the member's unfinished orders.
     */
    public static void sendLoginBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_login_success"));
        if (MyApplication.instance.inViewer) {
            BroadcastTool.sendLocalBroadcast(new Intent("action_viewer_login_success"));
        }
        AlipayWorker.checkBuyError();
    }

    /**
     * Logs the app's member out on this device: the device's guest becomes the member and the
     * screens are told (action_logout_success). Database work: not on the main thread.
     */
    public static void logoutLocal() {
        MyApplication app = MyApplication.instance;
        BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
        if (app.member != null) dao.logoutMember(app.member.id);
        Member guest = dao.getLoginMember();
        if (guest != null) app.member = guest;
        BroadcastTool.sendLocalBroadcast(new Intent("action_logout_success"));
    }

    /**
     * A reply said 1215: the member logged in on another device, which logged it out here. Once a
     * member: logs out (logoutLocal) and shows the notice (action_been_kick).
     */
    public static void onBeenKicked() {
        Member member = MyApplication.instance.member;
        if (member == null || member.type == Const.UserType.USER_TYPE_GUEST || member == kickedMember) return;
        kickedMember = member;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    logoutLocal();
                } catch (Exception e) {
                    LogTool.error(e);
                }
                BroadcastTool.sendLocalBroadcast(new Intent("action_been_kick"));
            }
        });
    }
}

/*
 * Each public method hands a raw server reply to the app's executor, parses it with ResponseWorker
 * and stores it through BookStoreAndSetDAO. It then stamps that API's request time and ends with
 * one local broadcast built by send. The request time is written only after the save returns, so a
 * failed write leaves the previous time in place. A null parse result or any exception leaves the
 * method on its fail action.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.util.ArrayList;

/**
 * Stores the Discover tab's data from the server and tells its pages: the rank channels of
 * location 2 (action_worker_dis_rank_*, flag 31) and the categories (action_worker_dis_index_*,
 * flag 30).
 */
public class DiscoverWorker {
    public static final int FLAG_CATEGORY = 30;
    public static final int FLAG_RANK = 31;

    /**
     * Parsing and the database writes run on the executor, not on the caller's thread; the caller
     * only passes the reply text.
     */
    public static void parseRankData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ArrayList<Channel> channels = ResponseWorker.parsePageData(response);
                    if (channels != null) {
                        BookStoreAndSetDAO.getInstance().saveChannelData(Const.CHANNEL_LOCATION_DISCOVER, channels);
                        // Stamped after saveChannelData, so an exception thrown by the save skips
                        // this line and ok stays false.
                        BookStoreAndSetDAO.getInstance().setApiRequestTime(Const.API_ID_GET_RANK_LIST, System.currentTimeMillis());
                        ok = true;
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                // Sent outside the try, so a reply that parses to null and one that throws both
                // end in the fail action.
                send(ok ? "action_worker_dis_rank_success" : "action_worker_dis_rank_fail", FLAG_RANK);
            }
        });
    }

    public static void parseCategory(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ArrayList<Category> categories = ResponseWorker.parseCategory(response);
                    if (categories != null) {
                        BookStoreAndSetDAO.getInstance().saveCategories(categories);
                        BookStoreAndSetDAO.getInstance().setApiRequestTime(Const.API_ID_GET_CATEGORY, System.currentTimeMillis());
                        ok = true;
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                send(ok ? "action_worker_dis_index_success" : "action_worker_dis_index_fail", FLAG_CATEGORY);
            }
        });
    }

    /**
     * The flag rides in key_worker_flag, so a receiver registered for both tabs' actions can tell
     * a rank reply (31) from a category reply (30).
     */
    private static void send(String action, int flag) {
        Intent intent = new Intent(action);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }
}

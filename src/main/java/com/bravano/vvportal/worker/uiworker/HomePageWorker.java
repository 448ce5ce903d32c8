/*
 * Both methods parse a reply on the executor and finish with one local broadcast that carries no
 * extras, so receivers tell the result apart by the action string alone. The action starts as the
 * fail one and becomes the success one only after parsing and storing finish without throwing.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.util.ArrayList;

/**
 * Stores the book set's home page (channels of location 5) and the member's buy list, and tells
 * HomePageFragment (get_page_data_* and get_buy_list_*).
 */
public class HomePageWorker {

    public static void parseHomePageData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as the fail action; only a non-null parse followed by a successful save
                // switches it.
                String action = "get_page_data_fail";
                try {
                    ArrayList<Channel> channels = ResponseWorker.parsePageData(response);
                    if (channels != null) {
                        BookStoreAndSetDAO.getInstance().saveChannelData(Const.CHANNEL_LOCATION_HOME_PAGE, channels);
                        // Written after the channels are saved, so a throwing save leaves the
                        // request time unchanged.
                        BookStoreAndSetDAO.getInstance().setApiRequestTime(Const.API_ID_GET_HOME_PAGE_DATA, System.currentTimeMillis());
                        action = "get_page_data_success";
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                BroadcastTool.sendLocalBroadcast(new Intent(action));
            }
        });
    }

    public static void parseBuyList(final String response, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                String action = "get_buy_list_fail";
                try {
                    // Only a result of exactly 1 counts as success; any other value, such as 0,
                    // leaves the fail action.
                    if (ResponseWorker.parseBuyList(response, userId) == 1) {
                        action = "get_buy_list_success";
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                BroadcastTool.sendLocalBroadcast(new Intent(action));
            }
        });
    }
}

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
 * Stores the recommend tab's channels (location 1) from the server and tells RecommendFragment.
 */
public class RecommendWorker {
    private static RecommendWorker instance;

    public static synchronized RecommendWorker getInstance() {
        if (instance == null) {
            instance = new RecommendWorker();
        }
        return instance;
    }

    /**
     * On the executor: stores the channels, their covers, series and books, marks the
     * recommendation (api 0) as fetched now (a pull to refresh skips needSendRequest), then sends
     * action_worker_rec_success; a bad reply or a failed write sends action_worker_rec_fail.
     */
    public void parseRecData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                String action = "action_worker_rec_fail";
                try {
                    ArrayList<Channel> channels = ResponseWorker.parsePageData(response);
                    if (channels != null) {
                        BookStoreAndSetDAO.getInstance().saveChannelData(Const.CHANNEL_LOCATION_RECOMMEND, channels);
                        BookStoreAndSetDAO.getInstance().setApiRequestTime(Const.API_ID_GET_REC_DATA, System.currentTimeMillis());
                        action = "action_worker_rec_success";
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
                BroadcastTool.sendLocalBroadcast(new Intent(action));
            }
        });
    }
}

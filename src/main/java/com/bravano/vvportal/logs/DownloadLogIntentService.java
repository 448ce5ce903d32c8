/*
 * Appends a batch of timestamped download events to a text file in the external storage root, one
 * intent per batch, handled on the IntentService worker thread. Callers put a string list under
 * CONTENT; each entry is parsed, formatted and written, then two newlines close the batch.
 */
package com.bravano.vvportal.logs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DownloadLogIntentService extends IntentService{
    public static final String CONTENT = "content";
    public DownloadLogIntentService() {
        super("download_log_intent_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When storage is not mounted the batch is dropped without writing.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File sdCardDir = Environment.getExternalStorageDirectory();
            File logFile = new File(sdCardDir, "vvp_download_log.txt");
            FileWriter fileWriter = null;
            ArrayList<String> contentList;
            try {
                fileWriter = new FileWriter(logFile, true);
                contentList = intent.getStringArrayListExtra(CONTENT);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
                // each entry is "content$timeMillis"
                for(String s: contentList){
                    // The regex needs the escape because a bare $ means end of input. An entry
                    // with no $, or nothing after it, yields one element and throws at index 1;
                    // that, a null list or a non-numeric time lands in the catch, skipping the
                    // remaining entries and the separator.
                    String[] splitArray = s.split("\\$");
                    String eventContent = splitArray[0];
                    String eventTime = splitArray[1];
                    if(!TextUtils.isEmpty(eventContent) && !TextUtils.isEmpty(eventTime)){
                        String timeString = sdf.format(new Date(Long.parseLong(eventTime)));
                        fileWriter.write(timeString+"   "+eventContent+"\n");
                    }
                }
                fileWriter.write("\n\n");
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(fileWriter!=null){
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

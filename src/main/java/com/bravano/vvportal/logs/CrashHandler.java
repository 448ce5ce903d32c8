/*
 * Catches crashes no thread handled, writes each one to a log file, then passes it to the default
 * handler that was installed before, so the usual crash handling still follows. Each
 * getInstanceAndInit call also queues uploadLogs on the app's executor, which bundles all waiting
 * crash logs into one new zip and then tries to send every crash zip left in the zip folder.
 */
package com.bravano.vvportal.logs;

import android.os.Build;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

/**
 * The uncaught-exception handler. A crash is written to a log file in FileTool's log folder before
 * the system handler ends the app. On the next start the logs are zipped into FileTool's zip folder
 * and each zip is uploaded to Const.CRASH_LOG_URL; a zip whose upload failed stays for the next start.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Only files whose names start with this prefix and end with the matching suffix are zipped or
     * uploaded; other files in the folders are left alone.
     */
    private static final String PREFIX = "crash_";
    private static final String LOG_SUFFIX = ".log";

    private static CrashHandler instance;
    /**
     * The handler that was the default before this one; null if there was none.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /** Installs the handler (once) and uploads the logs of earlier crashes in the background. */
    public static synchronized CrashHandler getInstanceAndInit() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping the swap when this handler is already installed keeps a repeated call from
        // saving the instance as its own defaultHandler, which would make uncaughtException call
        // itself without end.
        if (current != instance) {
            instance.defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        // Runs on every call, not just the first, and off the calling thread because it works on
        // files and the network.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                uploadLogs();
            }
        });
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while writing the log is only logged, so the crash still reaches the previous
        // handler.
        try {
            writeLog(thread, ex);
        } catch (Exception e) {
            LogTool.error(e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeLog(Thread thread, Throwable ex) throws Exception {
        long now = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now));
        // The millisecond count after the second-level stamp keeps two crashes in the same second
        // from sharing one file name.
        File file = new File(FileTool.getErrorLogDir(), PREFIX + time + "_" + now + LOG_SUFFIX);
        try (PrintWriter out = new PrintWriter(new FileOutputStream(file))) {
            AppInfo info = MyApplication.instance.appInfo;
            out.println("time=" + time);
            // The appInfo lines are skipped when it is not set yet.
            if (info != null) {
                out.println("package=" + info.packageName);
                out.println("version=" + info.curVersionName);
                out.println("os=" + info.osId + " " + info.osVersion);
                out.println("device_token=" + info.deviceToken);
                out.println("app_token=" + info.appToken);
            }
            out.println("market=" + MyApplication.instance.marketFlag);
            out.println("device=" + Build.MANUFACTURER + " " + Build.MODEL);
            out.println("thread=" + thread.getName());
            ex.printStackTrace(out);
        }
    }

    /** Zips the waiting logs (deleting them), then uploads every zip, deleting each one sent. */
    static synchronized void uploadLogs() {
        File[] logs = FileTool.getErrorLogDir().listFiles();
        List<File> toZip = new ArrayList<>();
        if (logs != null) {
            for (File f : logs) {
                if (f.getName().startsWith(PREFIX) && f.getName().endsWith(LOG_SUFFIX)) {
                    toZip.add(f);
                }
            }
        }
        if (!toZip.isEmpty()) {
            // Each run gets a fresh name, so it makes a new zip instead of adding to an older one.
            File zip = new File(FileTool.getErrorZipDir(), PREFIX + System.currentTimeMillis() + FileTool.ZIP_FILE_SUFFIX);
            try (ZipFile zipFile = new ZipFile(zip)) {
                zipFile.addFiles(toZip);
                // Logs are deleted only after addFiles has succeeded; on failure they stay for a
                // later run and the partial zip is removed.
                for (File f : toZip) {
                    f.delete();
                }
            } catch (Exception e) {
                LogTool.error(e);
                zip.delete();
            }
        }
        File[] zips = FileTool.getErrorZipDir().listFiles();
        if (zips == null) {
            return;
        }
        // Zips whose upload failed earlier are tried again here; with && only matching names are
        // sent, and a zip is deleted only when uploadFile returns true.
        for (File zip : zips) {
            if (zip.getName().startsWith(PREFIX) && zip.getName().endsWith(FileTool.ZIP_FILE_SUFFIX)
                    && RequestWorker.uploadFile(Const.CRASH_LOG_URL, zip)) {
                zip.delete();
            }
        }
    }
}

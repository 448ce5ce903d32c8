/*
 * Writes to the Android log under one tag; error records the throwable's text with its stack
 * trace.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

/**
 * The app's log lines.
 */
public class LogTool {
    private static final String TAG = "VVPortal";

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}

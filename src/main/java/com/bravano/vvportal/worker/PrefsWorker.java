/*
 * Each getter reads one key from the private file "vvp_prefs", and each setter writes it with
 * apply(). A key that was never written reads as "", false or 0. Every call fetches the
 * preferences through MyApplication.instance, so none may run before the application object
 * exists.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * The app's small settings, kept in one SharedPreferences file.
 */
public class PrefsWorker {
    private static final String PREFS_NAME = "vvp_prefs";

    /**
     * Stored values are found only by these keys, so renaming a key loses what was saved under the
     * old name.
     */
    private static final String KEY_MARKET_FLAG = "market_flag";
    private static final String KEY_CUR_VERSION_NAME = "cur_version_name";
    private static final String KEY_OLD_VERSION_NAME = "old_version_name";
    private static final String KEY_LAST_SRC_VERSION = "last_src_version";
    private static final String KEY_REQUEST_SSL = "request_ssl";
    private static final String KEY_SERVER_TIME = "server_time";
    private static final String KEY_NOT_VERSION_2_2 = "not_version_2_2";
    private static final String KEY_OLD_DATABASE_DELETED = "old_database_deleted";
    private static final String KEY_LAST_CLICK_TIME = "last_click_time";

    /**
     * Fetched again on each call instead of being cached, which ties every access to
     * MyApplication.instance.
     */
    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getMarketFlag() {
        // Returns "" when no flag was stored.
        return prefs().getString(KEY_MARKET_FLAG, "");
    }

    public static void putMarketFlag(String flag) {
        // apply() changes the in-memory value at once and writes to disk later, so a read right
        // after this call already sees the new flag.
        prefs().edit().putString(KEY_MARKET_FLAG, flag).apply();
    }

    public static String getCurVersionName() {
        return prefs().getString(KEY_CUR_VERSION_NAME, "");
    }

    public static void putCurVersionName(String name) {
        prefs().edit().putString(KEY_CUR_VERSION_NAME, name).apply();
    }

    public static String getOldVersionName() {
        return prefs().getString(KEY_OLD_VERSION_NAME, "");
    }

    public static void putOldVersionName(String name) {
        prefs().edit().putString(KEY_OLD_VERSION_NAME, name).apply();
    }

    public static String getLastSrcVersion() {
        return prefs().getString(KEY_LAST_SRC_VERSION, "");
    }

    public static void putLastSrcVersion(String version) {
        prefs().edit().putString(KEY_LAST_SRC_VERSION, version).apply();
    }

    /**
     * Nothing here writes this key, so it reads false unless it is set elsewhere.
     */
    public static boolean getIsRequestSSL() {
        return prefs().getBoolean(KEY_REQUEST_SSL, false);
    }

    /** The allowed server response time in ms (0 when none was set). */
    public static long getServerTime() {
        return prefs().getLong(KEY_SERVER_TIME, 0);
    }

    public static boolean getIsNotVersion2_2() {
        return prefs().getBoolean(KEY_NOT_VERSION_2_2, false);
    }

    public static void putIsNotVersion2_2(boolean notVersion2_2) {
        prefs().edit().putBoolean(KEY_NOT_VERSION_2_2, notVersion2_2).apply();
    }

    /**
     * Reads false until oldDatabaseDeleted runs once.
     */
    public static boolean isOldDatabaseDelete() {
        return prefs().getBoolean(KEY_OLD_DATABASE_DELETED, false);
    }

    /**
     * Only ever stores true, so after the first call the flag stays set.
     */
    public static void oldDatabaseDeleted() {
        prefs().edit().putBoolean(KEY_OLD_DATABASE_DELETED, true).apply();
    }

    /**
     * 0 when no click time was stored yet.
     */
    public static long getLastClickTime() {
        return prefs().getLong(KEY_LAST_CLICK_TIME, 0);
    }

    public static void putLastClickTime(long time) {
        prefs().edit().putLong(KEY_LAST_CLICK_TIME, time).apply();
    }
}

package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the app's requests to the server. Each request is a POST of form parameters to
 * Const.API_URL + the request's name (API_URL_SECURITY when MyApplication.requestSSL); every
 * request carries app_id, app_token and device_token. stubs/server/README.md lists them.
 */
public class RequestWorker {

    public static boolean networkIsAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends one API request. params may be null; the common parameters are added to it.
     */
    static void send(String tag, String name, Map<String, String> params, VVPRequestCallback callback) {
        MyApplication app = MyApplication.instance;
        Map<String, String> all = new HashMap<>();
        all.put("app_id", String.valueOf(Const.APP_ID));
        if (app.appInfo != null) {
            putIfSet(all, "app_token", app.appInfo.appToken);
            putIfSet(all, "device_token", app.appInfo.deviceToken);
        }
        if (params != null) {
            all.putAll(params);
        }
        String url = (app.requestSSL ? Const.API_URL_SECURITY : Const.API_URL) + name;
        VVPRequestString request = new VVPRequestString(url, all, callback);
        if (tag != null) {
            request.setTag(tag);
        }
        app.addRequest(request);
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            putIfSet(map, keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---- store ----

    /** The member's id and login token, for requests whose reply depends on the member. */
    private static Map<String, String> memberParams(String... keysAndValues) {
        Map<String, String> map = params(keysAndValues);
        Member member = MyApplication.instance.member;
        if (member != null) {
            map.put("member_id", String.valueOf(member.id));
            putIfSet(map, "login_token", member.loginToken);
        }
        return map;
    }

    /**
     * Whether request apiId (Const.API_ID_*) is due: its api_request interval has passed since
     * local_time. A due request has now recorded as its local_time, so the next one is due an
     * interval later. Runs database queries, so not on the main thread.
     */
    public static synchronized boolean needSendRequest(int apiId) {
        long now = System.currentTimeMillis();
        BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
        if (!dao.apiRequestIsDue(apiId, now)) {
            return false;
        }
        dao.setApiRequestTime(apiId, now);
        return true;
    }

    /** The channels of a location (1 recommend, 2 discover, 5 book-set home page). */
    public static void getPageData(String tag, int location, VVPRequestCallback callback) {
        send(tag, "get_page_data", memberParams("location", String.valueOf(location)), callback);
    }

    public static void getCategory(String tag, VVPRequestCallback callback) {
        send(tag, "get_category", null, callback);
    }

    public static void getBookInfo(boolean isFromPay, int companyId, String companyIdentifier, String identifier, int bookId, String tag, VVPRequestCallback callback) {
        send(tag, "get_book_info", memberParams("book_id", String.valueOf(bookId), "company_id", String.valueOf(companyId),
                "company_identifier", companyIdentifier, "identifier", identifier, "from_pay", isFromPay ? "1" : "0"), callback);
    }

    public static void getSeriesInfo(boolean isFromPay, int seriesId, String seriesIdentifier, String tag, VVPRequestCallback callback) {
        send(tag, "get_series_info", memberParams("series_id", String.valueOf(seriesId), "identifier", seriesIdentifier,
                "from_pay", isFromPay ? "1" : "0"), callback);
    }

    /** The server's search keywords. */
    public static void getKeyword(String tag, VVPRequestCallback callback) {
        send(tag, "get_keyword", null, callback);
    }

    /** The books whose name, author or a tag holds the word. */
    public static void search(String tag, String word, VVPRequestCallback callback) {
        send(tag, "search", memberParams("word", word), callback);
    }

    /**
     * One page (from 1) of a "more" list: the books of series id (type 0), of category id (type 1)
     * or of parent category id (type 2).
     */
    public static void getMoreList(String tag, int id, String identifier, int type, int page, VVPRequestCallback callback) {
        send(tag, "get_more_list", memberParams("id", String.valueOf(id), "identifier", identifier,
                "type", String.valueOf(type), "page", String.valueOf(page)), callback);
    }

    // ---- start ----

    /**
     * Registers this install: the server hands out an app token, and a device token unless the
     * device already has one (deviceToken, null when none).
     */
    public static void setToken(String tag, String deviceToken, VVPRequestCallback callback) {
        MyApplication app = MyApplication.instance;
        AppInfo info = app.appInfo;
        send(tag, "set_token", params("device_token", deviceToken,
                "device_type", app.isPad ? Const.SetTokenParam.DEVICE_TYPE_PAD : Const.SetTokenParam.DEVICE_TYPE_PHONE,
                "os", Const.SetTokenParam.OS_ANDROID, "os_id", String.valueOf(info.osId), "os_version", info.osVersion,
                "app_version", info.curVersionName, "old_version", info.oldVersionName,
                "src_version", info.lastSrcVersion, "market_flag", app.marketFlag), callback);
    }

    /** The app's settings: app type, company, coin name, speed and share urls. */
    public static void getClientSetting(String tag, VVPRequestCallback callback) {
        send(tag, "get_client_setting", null, callback);
    }

    /** The device's guest member (made by the server on the first call). */
    public static void guestLogin(String tag, VVPRequestCallback callback) {
        send(tag, "guest_login", null, callback);
    }

    /**
     * Uploads a file (a zip of logs or statistics) on the calling thread: a POST of its bytes to
     * baseUrl + its name. True when the server answered status 1. HttpURLConnection follows the
     * http.proxyHost setting.
     */
    public static boolean uploadFile(String baseUrl, File file) {
        HttpURLConnection conn = null;
        try {
            byte[] body = Files.readAllBytes(file.toPath());
            conn = (HttpURLConnection) new URL(baseUrl + file.getName()).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/zip");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    reply.write(buf, 0, n);
                }
            }
            return new JSONObject(reply.toString("UTF-8")).optInt("status") == Const.RESPONSE_STATUS_SUCCESS;
        } catch (Exception e) {
            LogTool.error(e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---- personal: messages, services, profile, activation ----

    /** The member's messages newer than lastId (the newest one stored). */
    public static void getMessage(String tag, int lastId, VVPRequestCallback callback) {
        send(tag, "get_message", memberParams("last_id", String.valueOf(lastId)), callback);
    }

    /** Tells the server the member read the message; callback may be null. */
    public static void readMessage(String tag, int msgId, VVPRequestCallback callback) {
        send(tag, "read_message", memberParams("message_id", String.valueOf(msgId)), callback);
    }

    /** The services the member may read and those it joined. */
    public static void getService(String tag, VVPRequestCallback callback) {
        send(tag, "get_service", memberParams(), callback);
    }

    /** Uses an activation code: the item it holds becomes the member's. */
    public static void activate(String tag, String code, VVPRequestCallback callback) {
        send(tag, "activate", memberParams("code", code), callback);
    }

    /** Changes the member's password; both are MD5s. */
    public static void modifyPassword(String tag, String oldPassword, String newPassword, VVPRequestCallback callback) {
        send(tag, "modify_password", memberParams("old_password", oldPassword, "password", newPassword), callback);
    }

    /** Logs the member out on the server. */
    public static void logout(String tag, VVPRequestCallback callback) {
        send(tag, "logout", memberParams(), callback);
    }

    /**
     * Saves one field of the member's profile (EditInfoWorker.TYPE_INFO_*: 0 birth date in
     * seconds, 1 province, 2 gender, 3 nickname, 4 the avatar as a File) over loopj, a form with
     * the common and member parameters plus type and value (multipart for the avatar). loopj does
     * not read the JVM's http.proxyHost and http.proxyPort, so they are handed to it here.
     */
    public static void saveInfo(int type, Object data, AsyncHttpResponseHandler handler) {
        MyApplication app = MyApplication.instance;
        RequestParams params = new RequestParams(memberParams("type", String.valueOf(type)));
        params.put("app_id", String.valueOf(Const.APP_ID));
        if (app.appInfo != null) {
            if (app.appInfo.appToken != null) params.put("app_token", app.appInfo.appToken);
            if (app.appInfo.deviceToken != null) params.put("device_token", app.appInfo.deviceToken);
        }
        if (data instanceof File) {
            try {
                params.put("value", (File) data, "image/jpeg");
            } catch (FileNotFoundException e) {
                handler.onFailure(0, null, null, e);
                return;
            }
        } else {
            params.put("value", String.valueOf(data));
        }
        AsyncHttpClient client = new AsyncHttpClient();
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        if (proxyHost != null && proxyPort != null) {
            client.setProxy(proxyHost, Integer.parseInt(proxyPort));
        }
        client.post(app, (app.requestSSL ? Const.API_URL_SECURITY : Const.API_URL) + "save_info", params, handler);
    }

    // ---- account: log in, kick, codes, register, QQ ----

    /** Logs in with an account (or its phone number) and the MD5 of the password. */
    public static void login(String tag, String account, String md5Password, VVPRequestCallback callback) {
        send(tag, "login", params("account", account, "password", md5Password), callback);
    }

    /**
     * Logs the member in on this device and out of the one that holds it; proven by the password,
     * or for a QQ member (userType 3) by its login token. Answered as login is.
     */
    public static void releaseDevice(String tag, VVPRequestCallback callback, String account, String md5Password, int userType, String loginToken) {
        send(tag, "release_device", params("account", account, "password", md5Password,
                "user_type", String.valueOf(userType), "login_token", loginToken), callback);
    }

    /**
     * Has the server text a code to the phone number: action 1 register, 2 change the password,
     * 3 bind it to the QQ member qqMember (null otherwise).
     */
    public static void getCode(String tag, String account, int action, Member qqMember, VVPRequestCallback callback) {
        Map<String, String> map = params("account", account, "action", String.valueOf(action));
        if (qqMember != null) {
            map.put("member_id", String.valueOf(qqMember.id));
            putIfSet(map, "login_token", qqMember.loginToken);
        }
        send(tag, "get_code", map, callback);
    }

    /** register, change_password or bind_phone: the phone number, its code and the MD5 of the password. */
    public static void registerWithCode(String tag, String name, String account, String code, String md5Password, VVPRequestCallback callback) {
        send(tag, name, params("account", account, "code", code, "password", md5Password), callback);
    }

    /** Logs in with the QQ identity that the QQ sign-in handed back. */
    public static void qqLogin(String tag, String openId, String accessToken, VVPRequestCallback callback) {
        send(tag, "qq_login", params("open_id", openId, "access_token", accessToken), callback);
    }

    // ---- pay ----

    /** An Alipay order for the item (type 1 book, 2 series) to be bought by the member. */
    public static void alipay(String tag, String userId, String itemId, String itemType, VVPRequestCallback callback) {
        send(tag, "alipay", params("member_id", userId, "item_id", itemId, "item_type", itemType), callback);
    }

    /** Tells the server that the order was paid. */
    public static void alipaySuccess(String outTradeNo, String tag, VVPRequestCallback callback) {
        send(tag, "alipay_success", memberParams("out_trade_no", outTradeNo), callback);
    }

    /** The books and series the member bought. */
    public static void getBuyList(String tag, VVPRequestCallback callback) {
        send(tag, "get_buy_list", memberParams(), callback);
    }

    // ---- shelf ----

    /**
     * What the member may download of a book: its files and the auth range of each page sent
     * (every page, or the free ones for a trial reader).
     */
    public static void getBookDownload(String tag, int bookId, VVPRequestCallback callback) {
        send(tag, "get_book_download", memberParams("book_id", String.valueOf(bookId)), callback);
    }

    // ---- viewer ----

    /** A book's table of contents, link settings, page links and their media. */
    public static void getBookViewerData(String tag, int bookId, VVPRequestCallback callback) {
        send(tag, "get_book_viewer_data", params("book_id", String.valueOf(bookId)), callback);
    }
}

package com.bravano.vvportal.worker.network;

import android.content.ContentValues;
import android.content.Intent;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the server's replies (stubs/server/README.md): each is a JSON object
 * {"status": int, "time": server seconds, "data": ...}; status 1 is success.
 */
public class ResponseWorker {

    // ---- store: channels, books, series ----

    /**
     * A get_page_data reply as channels with their series and books (nothing stored), or null
     * when its status is not 1.
     */
    public static ArrayList<Channel> parsePageData(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<Channel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            ArrayList<Series> seriesList = new ArrayList<>();
            JSONArray sa = c.getJSONArray("series");
            for (int j = 0; j < sa.length(); j++) {
                seriesList.add(parseSeries(sa.getJSONObject(j), 0));
            }
            ArrayList<String> covers = new ArrayList<>();
            JSONArray ca = c.getJSONArray("covers");
            for (int j = 0; j < ca.length(); j++) {
                covers.add(ca.getString(j));
            }
            channels.add(new Channel(c.getInt("id"), c.getInt("type"), c.optString("name"), c.optInt("show_type"),
                    c.optInt("order"), c.optInt("show_in_client"), c.optString("identifier"), c.optString("series_id"),
                    c.optInt("location"), seriesList, covers));
        }
        return channels;
    }

    /** A reply whose data is a list of books (search, more lists), or null when its status is not 1. */
    public static ArrayList<Book> parseBookList(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<Book> books = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            books.add(parseBook(array.getJSONObject(i), 0));
        }
        return books;
    }

    /** A reply whose data is a list of words (get_keyword), or null when its status is not 1. */
    public static ArrayList<String> parseKeyword(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<String> words = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            words.add(array.getString(i));
        }
        return words;
    }

    /**
     * get_book_info: the status, and when it is 1 the book (payed as the server says) and its
     * tags. With needUpdate the book is about to be stored and gets the reply's time as its
     * update time.
     */
    public static BookDetail parseBookInfo(String response, boolean needUpdate) throws JSONException {
        JSONObject json = new JSONObject(response);
        BookDetail detail = new BookDetail();
        detail.serverStatus = json.optInt("status");
        if (detail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
            JSONObject data = json.getJSONObject("data");
            detail.book = parseBook(data, needUpdate ? json.optLong("time") : 0);
            detail.bookMark = data.optString("book_mark");
        }
        return detail;
    }

    /** get_series_info, as parseBookInfo: the series with its books, and its intro. */
    public static SeriesDetail parseSeriesInfo(String response, boolean needUpdate) throws JSONException {
        JSONObject json = new JSONObject(response);
        SeriesDetail detail = new SeriesDetail();
        detail.serverStatus = json.optInt("status");
        if (detail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
            JSONObject data = json.getJSONObject("data");
            detail.series = parseSeries(data, needUpdate ? json.optLong("time") : 0);
            detail.intro = data.optString("intro");
        }
        return detail;
    }

    private static Book parseBook(JSONObject b, long updateTime) throws JSONException {
        return new Book(b.getInt("id"), b.optString("identifier"), b.optInt("company_id"), b.optString("company_identifier"),
                b.optString("name"), b.optString("author"), b.optString("copyright"), b.optInt("charge", 1),
                b.optString("cover"), b.optDouble("cur_price", 0), b.optDouble("ori_price", 0), b.optString("intro"),
                b.optInt("page"), b.optInt("payed", 1), 0, 0, 0, updateTime, b.optLong("discount_start"),
                b.optLong("discount_end"), b.optDouble("discount_price", 0));
    }

    private static Series parseSeries(JSONObject s, long updateTime) throws JSONException {
        ArrayList<Book> books = new ArrayList<>();
        HashMap<Integer, Integer> index = new HashMap<>();
        JSONArray ba = s.optJSONArray("books");
        if (ba != null) {
            for (int i = 0; i < ba.length(); i++) {
                Book book = parseBook(ba.getJSONObject(i), updateTime);
                index.put(book.id, books.size());
                books.add(book);
            }
        }
        return new Series(s.getInt("id"), s.optString("identifier"), s.optInt("company_id"), s.optString("company_identifier"),
                s.optString("name"), s.optInt("type"), s.optString("cover"), s.optString("thumb"), s.optInt("sell_status"),
                s.optDouble("cur_price", 0), s.optDouble("ori_price", 0), s.optString("url"), s.optString("channel_cover"),
                s.optString("book_id"), books, 0, index, s.optInt("payed", 1), 0, 0, updateTime);
    }

    // ---- start ----

    /** A set_token reply as {device token, app token}, or null when its status is not 1. */
    public static String[] parseSetToken(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        return new String[]{data.getString("device_token"), data.getString("app_token")};
    }

    /**
     * A get_client_setting reply as a client_setting row, or null when its status is not 1.
     */
    public static ContentValues parseClientSetting(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        ContentValues v = new ContentValues();
        v.put("app_type", data.getInt("app_type"));
        v.put("app_identifier", data.optString("app_identifier"));
        v.put("company_id", data.getInt("company_id"));
        v.put("company_identifier", data.optString("company_identifier"));
        v.put("coin_name", data.optString("coin_name"));
        v.put("speed_url", data.optString("speed_url"));
        v.put("share_url", data.optString("share_url"));
        return v;
    }

    /** A guest_login reply as the guest member, or null when its status is not 1. */
    public static Member parseGuestLogin(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        Member member = new Member();
        member.id = data.getInt("member_id");
        member.type = data.getInt("member_type");
        member.account = data.optString("member_account");
        member.loginToken = data.optString("member_login_token");
        return member;
    }

    // ---- personal: messages, services, activation, profile ----

    /**
     * getMessage: the messages (a book or series attachment with its item under "goods"), or
     * null when the status is not 1.
     */
    public static ArrayList<Message> parseMessage(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<Message> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject msgJson = array.getJSONObject(i);
            Message m = new Message();
            m.id = msgJson.getInt("id");
            m.title = msgJson.optString("title");
            m.content = msgJson.optString("content");
            m.time = msgJson.optLong("time");
            m.readStatus = msgJson.optInt("read_status", Const.MSG_STATUS_NOT_READ);
            m.accessoryType = msgJson.optInt("accessory_type", Const.MsgAccessoryType.NORMAL);
            m.accessoryContent = msgJson.optString("accessory_content");
            m.accessoryAccessory = msgJson.optString("accessory_accessory");
            JSONObject goods = msgJson.optJSONObject("goods");
            if (goods != null) {
                m.goods = m.accessoryType == Const.MsgAccessoryType.BOOK ? parseBook(goods, json.optLong("time")) : parseSeries(goods, json.optLong("time"));
            }
            messages.add(m);
        }
        return messages;
    }

    /** getService: the member's services (read_type -1 read, 1 joined), or null when the status is not 1. */
    public static ArrayList<ServiceModel> parseService(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<ServiceModel> services = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject serviceJson = array.getJSONObject(i);
            ServiceModel s = new ServiceModel();
            s.id = serviceJson.getInt("id");
            s.title = serviceJson.optString("title");
            s.date = serviceJson.optLong("date");
            s.content = serviceJson.optString("content");
            s.url = serviceJson.optString("url");
            s.readType = serviceJson.optInt("read_type", Const.ServiceReadType.READ);
            services.add(s);
        }
        return services;
    }

    /**
     * The profile of a member's data: member_nickname, member_logo_url, member_gender,
     * member_birthday (seconds), member_province.
     */
    private static void parseMemberInfo(JSONObject data, Member member) {
        member.nickname = data.optString("member_nickname", null);
        member.logoUrl = data.optString("member_logo_url", null);
        member.gender = data.optInt("member_gender");
        member.birthday = data.optLong("member_birthday");
        member.province = data.optInt("member_province");
    }

    /**
     * A save_info reply (EditInfoWorker, over loopj): its status. On 1 its data is the member's
     * profile now, which the app's member and its row take.
     */
    public static int parseSaveInfo(byte[] response) throws JSONException {
        String text = new String(response, StandardCharsets.UTF_8);
        checkBeenKicked(text);
        JSONObject json = new JSONObject(text);
        int status = json.optInt("status");
        JSONObject data = json.optJSONObject("data");
        if (status == Const.RESPONSE_STATUS_SUCCESS && data != null) {
            Member member = MyApplication.instance.member;
            parseMemberInfo(data, member);
            BookStoreAndSetDAO.getInstance().updateMemberInfo(member);
        }
        return status;
    }

    // ---- account ----

    /** The status of a reply; Const.RESPONSE_STATUS_ERROR when it is no reply. */
    public static int parseStatus(String response) {
        try {
            return new JSONObject(response).getInt("status");
        } catch (JSONException | NullPointerException e) {
            return Const.RESPONSE_STATUS_ERROR;
        }
    }

    /** The member in the data of a login, release_device, qq_login or bind_phone reply, or null. */
    public static Member parseMember(String response) throws JSONException {
        JSONObject data = new JSONObject(response).optJSONObject("data");
        if (data == null) {
            return null;
        }
        Member member = new Member();
        member.id = data.getInt("member_id");
        member.type = data.getInt("member_type");
        member.account = data.optString("member_account");
        member.loginToken = data.optString("member_login_token");
        member.mobile = data.optString("member_mobile");
        parseMemberInfo(data, member);
        return member;
    }

    /** A login or release_device reply: its status; on 1 the member is the app's logged-in member. */
    public static int parseLogin(String response) throws JSONException {
        int status = new JSONObject(response).getInt("status");
        if (status == Const.RESPONSE_STATUS_SUCCESS) {
            saveLoginMember(parseMember(response));
        }
        return status;
    }

    /** Stores the member as the one logged in and makes it the app's member. */
    public static void saveLoginMember(Member member) {
        BookStoreAndSetDAO.getInstance().saveLoginMember(member);
        MyApplication.instance.member = member;
    }

    /** A logout reply: its status; on 1 the member is logged out here (LoginWorker.logoutLocal). */
    public static int parseLogout(String response) throws JSONException, SQLException {
        int status = new JSONObject(response).getInt("status");
        if (status == Const.RESPONSE_STATUS_SUCCESS) {
            LoginWorker.logoutLocal();
        }
        return status;
    }

    /**
     * Looks at every reply (VVPRequestString): 1215, the member was signed in on another device,
     * logs it out here and shows the notice (LoginWorker.onBeenKicked).
     */
    public static void checkBeenKicked(String response) {
        if (response != null && response.contains("1215") && parseStatus(response) == Const.STATUS_BEEN_KICKED) {
            LoginWorker.onBeenKicked();
        }
    }

    // ---- pay ----

    /**
     * An alipay reply as the order for the item, or null: status 1 a new order (payed 1), 4005 the
     * member's earlier purchase (payed 2).
     */
    public static AlipayEntity parseAlipay(String response, int id, int type, String companyIdentifier,
                                                                      String identifier, int companyId, String cover) throws JSONException {
        JSONObject json = new JSONObject(response);
        int status = json.optInt("status");
        JSONObject d = json.optJSONObject("data");
        if ((status != 1 && status != Const.ErrorMsg.HAS_BUY) || d == null) {
            return null;
        }
        AlipayEntity ae = new AlipayEntity();
        ae.id = id;
        ae.type = type;
        ae.companyId = companyId;
        ae.companyIdentifier = companyIdentifier;
        ae.identifier = identifier;
        ae.cover = cover;
        ae.memberId = d.getInt("member_id");
        ae.payed = status == 1 ? d.optInt("payed", 1) : 2;
        ae.partnerId = d.optString("partner_id");
        ae.sellerId = d.optString("seller_id");
        ae.privateKey = d.optString("private_key");
        ae.notifyUrl = d.optString("notify_url");
        ae.outTradeNo = d.optString("out_trade_no");
        ae.name = d.optString("name");
        ae.price = d.optDouble("price", 0);
        ae.intro = d.optString("intro");
        ae.buyTime = d.optLong("buy_time");
        ae.author = d.optString("author");
        ae.categoryName = d.optString("category_name");
        return ae;
    }

    /** An alipay_success reply: once the server has the purchase, the item's local orders go. */
    public static void parseAlipaySuccess(String response, int id, int type, int userId) throws JSONException, SQLException {
        if (new JSONObject(response).optInt("status") == 1) {
            PayDAO.getInstance().deleteAlipayOrder(id, type, userId);
        }
    }

    /**
     * A get_buy_list reply: its status. On 1 the member's purchases are stored (the items not
     * stored yet are fetched), the local orders of them go, the paid orders that the server lacks
     * are sent again (AlipayWorker.sendNotSendOrder) and the screens are told
     * (action_has_got_purchase).
     */
    public static int parseBuyList(String response, int userId) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        int status = json.optInt("status");
        if (status != 1) {
            return status;
        }
        PayDAO dao = PayDAO.getInstance();
        ArrayList<AlipayEntity> serverList = new ArrayList<>();
        JSONArray array = json.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            AlipayEntity ae = new AlipayEntity();
            ae.id = p.getInt("id");
            ae.type = p.getInt("type");
            ae.memberId = userId;
            ae.payed = 2;
            ae.outTradeNo = p.optString("out_trade_no");
            ae.companyId = p.optInt("company_id");
            ae.companyIdentifier = p.optString("company_identifier");
            ae.identifier = p.optString("identifier");
            dao.insertOrUpdatePurchase(ae.type, ae.id, userId, ae.companyId, ae.companyIdentifier, ae.identifier,
                    p.optString("name"), p.optLong("time"), p.optDouble("price", 0), p.optString("author"),
                    p.optString("category_name"), p.optString("cover"));
            dao.deleteAlipayOrder(ae.id, ae.type, userId);
            DetailWorker.checkItemExistByItemId(ae.id, ae.type, ae.companyId,
                    ae.companyIdentifier, ae.identifier);
            serverList.add(ae);
        }
        AlipayWorker.sendNotSendOrder(serverList, userId);
        BroadcastTool.sendLocalBroadcast(new Intent("action_has_got_purchase"));
        return status;
    }

    // ---- viewer ----

    /**
     * Stores a get_book_viewer_data reply as the book's viewer data (ViewerDAO.saveBookViewerData).
     * False, and nothing stored, when its status is not 1.
     */
    public static boolean parseBookViewerData(int bookId, String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return false;
        }
        JSONObject data = json.getJSONObject("data");
        ArrayList<BookMenu> menus = new ArrayList<>();
        JSONArray a = data.optJSONArray("menu");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject menuJson = a.getJSONObject(i);
            BookMenu m = new BookMenu();
            m.menuId = menuJson.optInt("id");
            m.title = menuJson.optString("title");
            m.startPage = menuJson.optInt("page", 1);
            m.level = menuJson.optInt("level", 1);
            menus.add(m);
        }
        SparseArray<LinkSetting> settings = new SparseArray<>();
        a = data.optJSONArray("link_settings");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject settingJson = a.getJSONObject(i);
            LinkSetting ls = new LinkSetting();
            ls.linkType = settingJson.optInt("type");
            ls.showFrame = settingJson.optInt("show_frame") == 1;
            ls.frameColor = settingJson.optString("frame_color", null);
            settings.put(ls.linkType, ls);
        }
        ArrayList<MediaBaseEntity> links = new ArrayList<>();
        a = data.optJSONArray("links");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject linkJson = a.getJSONObject(i);
            MediaBaseEntity e = new MediaBaseEntity();
            e.objId = linkJson.optInt("id");
            e.pageNo = linkJson.optInt("page");
            e.positionX = (float) linkJson.optDouble("x", 0);
            e.positionY = (float) linkJson.optDouble("y", 0);
            e.positionW = (float) linkJson.optDouble("w", 0);
            e.positionH = (float) linkJson.optDouble("h", 0);
            e.showType = linkJson.optInt("show_type");
            e.showValue = linkJson.optString("show_value");
            e.eventType = linkJson.optInt("event_type");
            e.eventValue = linkJson.optString("event_value");
            links.add(e);
        }
        SparseArray<String> media = new SparseArray<>();
        a = data.optJSONArray("media");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject mediaJson = a.getJSONObject(i);
            media.put(mediaJson.optInt("id"), mediaJson.optString("url"));
        }
        ViewerDAO.getInstance().saveBookViewerData(bookId, menus, settings, links, media);
        return true;
    }

    /** A get_category reply: the categories with their children, or null when it failed. */
    public static ArrayList<Category> parseCategory(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") != Const.RESPONSE_STATUS_SUCCESS) {
            return null;
        }
        JSONArray array = json.getJSONArray("data");
        ArrayList<Category> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject categoryJson = array.getJSONObject(i);
            Category category = new Category();
            category.id = categoryJson.getInt("id");
            category.name = categoryJson.optString("name");
            category.bookCount = categoryJson.optInt("book_count");
            category.order = categoryJson.optInt("order", i);
            category.openCount = categoryJson.optInt("open_book_count");
            category.childList = new ArrayList<>();
            JSONArray children = categoryJson.optJSONArray("children");
            for (int j = 0; children != null && j < children.length(); j++) {
                JSONObject co = children.getJSONObject(j);
                CategoryChild child = new CategoryChild();
                child.id = co.getInt("id");
                child.parentId = category.id;
                child.name = co.optString("name");
                child.bookCount = co.optInt("book_count");
                child.order = co.optInt("order", j);
                child.openCount = co.optInt("open_book_count");
                category.childList.add(child);
            }
            list.add(category);
        }
        return list;
    }
}

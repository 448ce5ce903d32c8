/*
 * Maps the app's local SQLite tables to and from the entity classes: store channels, series and
 * books, search keywords and history, API refresh times, tokens, app settings, members, messages,
 * services, reading positions and categories. Reads walk down a tree: getChannelData calls
 * readSeries for each id in a channel's series list, and readSeries calls getBookById for each id
 * in a series' book list. Screens that show prices then lay PayDAO's order state and ViewerDAO's
 * download state over what was read. Every save method does its deletes and inserts inside one
 * transaction, and several writes update first and insert only when no row was touched. The
 * current member comes from MyApplication, and the database is fetched through db() at each use
 * rather than held in a field.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
 */
public class BookStoreAndSetDAO {
    /**
     * The single shared instance, created on the first getInstance call; the class keeps no other
     * per-instance state, so every caller works on the same tables through it.
     */
    private static BookStoreAndSetDAO instance;

    /**
     * Synchronized so that two threads calling at once cannot create two instances; later calls
     * return the same object.
     */
    public static synchronized BookStoreAndSetDAO getInstance() {
        if (instance == null) {
            instance = new BookStoreAndSetDAO();
        }
        return instance;
    }

    /**
     * Looked up at each use rather than cached, so the database that DatabaseConnectionTool hands
     * out at that moment is the one read or written.
     */
    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }

    // ---- store: channels, series, books, keywords, search history, shelf state ----

    private static final int SEARCH_RECORD_MAX = 10;

    /**
     * The channels of a location (1 recommend, 2 discover ...), highest channel_order first, each
     * with its series in channel_series_id order, their channel covers and their books.
     */
    public ArrayList<Channel> getChannelData(int location) {
        ArrayList<Channel> channels = new ArrayList<>();
        // Sorted by channel_order descending, so a channel saved with order 5 comes before one
        // with order 2; channels of other locations are not read.
        Cursor c = db().query("channel", null, "channel_location = ?", new String[]{String.valueOf(location)},
                null, null, "channel_order DESC");
        try {
            while (c.moveToNext()) {
                // channel_series_id is the comma-separated list written by saveChannelData; its
                // order decides the order of seriesList, and the raw string is also passed to the
                // Channel unchanged.
                String seriesIdStr = c.getString(c.getColumnIndex("channel_series_id"));
                int channelId = c.getInt(c.getColumnIndex("channel_id"));
                ArrayList<Series> seriesList = new ArrayList<>();
                // Series ids that do not parse, or whose series row is missing, are dropped, so
                // seriesList can be shorter than the id list: for "4,x,6" with series 6 not
                // stored, only series 4 is kept.
                for (int seriesId : splitIds(seriesIdStr)) {
                    Series series = readSeries(seriesId, true);
                    if (series != null) {
                        seriesList.add(series);
                    }
                }
                // Covers come from a separate query on channel_cover for each channel, in the
                // cover_order written at save time.
                channels.add(new Channel(channelId, c.getInt(c.getColumnIndex("channel_type")),
                        c.getString(c.getColumnIndex("channel_name")), c.getInt(c.getColumnIndex("channel_show_type")),
                        c.getInt(c.getColumnIndex("channel_order")), c.getInt(c.getColumnIndex("channel_show_in_client")),
                        c.getString(c.getColumnIndex("channel_identifier")), seriesIdStr, location, seriesList,
                        getChannelCovers(channelId)));
            }
        } finally {
            c.close();
        }
        return channels;
    }

    /**
     * Replaces the channels (and their covers) of a location and stores their series and books.
     */
    public void saveChannelData(int location, ArrayList<Channel> channels) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String[] loc = {String.valueOf(location)};
            // The covers must be deleted before the channel rows, because the subquery finds the
            // location's channel ids through the channel table; after the channel delete it would
            // match nothing and the old covers would remain.
            db.delete("channel_cover", "channel_id IN (SELECT channel_id FROM channel WHERE channel_location = ?)", loc);
            db.delete("channel", "channel_location = ?", loc);
            for (Channel channel : channels) {
                ContentValues v = new ContentValues();
                v.put("channel_id", channel.id);
                v.put("channel_name", channel.name);
                v.put("channel_show_type", channel.showType);
                v.put("channel_show_in_client", channel.showInClient);
                v.put("channel_type", channel.type);
                v.put("channel_order", channel.order);
                // Stored as given; getChannelData later splits it to rebuild the series list in
                // this order.
                v.put("channel_series_id", channel.seriesIdStr);
                v.put("channel_location", location);
                v.put("channel_identifier", channel.identifier);
                db.insert("channel", null, v);
                for (int i = 0; i < channel.seriesChannelCovers.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("channel_id", channel.id);
                    cv.put("series_channel_cover", channel.seriesChannelCovers.get(i));
                    // cover_order is the list index, so getChannelCovers, which sorts by it,
                    // returns the covers in the order of seriesChannelCovers.
                    cv.put("cover_order", i);
                    db.insert("channel_cover", null, cv);
                }
                for (Series series : channel.seriesList) {
                    // With needCheckField false, every text column of the series is overwritten,
                    // empty values included, and its books are upserted too.
                    insertOrUpdateSeries(series, false);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertOrUpdateBook(Book book) {
        ContentValues v = new ContentValues();
        v.put("book_id", book.id);
        v.put("book_identifier", book.identifier);
        v.put("book_company_id", book.companyId);
        v.put("book_company_identifier", book.companyIdentifier);
        v.put("book_page", book.page);
        v.put("book_name", book.name);
        v.put("book_author", book.author);
        v.put("book_copyright", book.copyright);
        // book_open is written as 1 on every save, whatever the Book holds.
        v.put("book_open", 1);
        v.put("book_charge", book.charge);
        v.put("book_current_price", book.curPrice);
        v.put("book_original_price", book.oriPrice);
        v.put("book_cover", book.cover);
        v.put("book_intro", book.intro);
        v.put("update_time", book.updateTime);
        v.put("discount_start", book.discountStart);
        v.put("discount_end", book.discountEnd);
        v.put("discount_price", book.discountPrice);
        String[] id = {String.valueOf(book.id)};
        // Update first and insert only when no row had this book_id, so one row per book is kept
        // and a later save refreshes it.
        if (db().update("book", v, "book_id = ?", id) == 0) {
            db().insert("book", null, v);
        }
    }

    /**
     * Stores the series and its books. With needCheckField, text fields the series leaves empty
     * (books, covers, url) keep their stored values.
     */
    public void insertOrUpdateSeries(Series series, boolean needCheckField) {
        ContentValues v = new ContentValues();
        v.put("series_id", series.id);
        v.put("series_identifier", series.identifier);
        v.put("series_company_id", series.companyId);
        v.put("series_company_identifier", series.companyIdentifier);
        v.put("series_name", series.name);
        v.put("series_type", series.type);
        v.put("series_sell_status", series.sellStatus);
        v.put("series_current_price", series.curPrice);
        v.put("series_original_price", series.oriPrice);
        v.put("update_time", series.updateTime);
        // These go through putText, so with needCheckField an empty or null value is left out of
        // the ContentValues and the update keeps the column's stored value; the non-text columns
        // above are always written.
        putText(v, "series_cover", series.cover, needCheckField);
        putText(v, "series_book_id", series.bookIdStr, needCheckField);
        putText(v, "series_url", series.url, needCheckField);
        putText(v, "series_channel_cover", series.channelCover, needCheckField);
        putText(v, "series_thumb", series.thumb, needCheckField);
        String[] id = {String.valueOf(series.id)};
        if (db().update("series", v, "series_id = ?", id) == 0) {
            db().insert("series", null, v);
        }
        // A null book list stores nothing more, and an empty one touches no book rows either.
        if (series.mBooks != null) {
            for (Book book : series.mBooks) {
                insertOrUpdateBook(book);
            }
        }
    }

    private static void putText(ContentValues v, String column, String value, boolean skipEmpty) {
        // The value is put unless skipEmpty is set and the value is null or empty: skipEmpty true
        // with value "" skips the column, while skipEmpty false puts it as given.
        if (!skipEmpty || !TextUtils.isEmpty(value)) {
            v.put(column, value);
        }
    }

    /**
     * A stored series for the bookshelf's series dialog; a missing one comes back with an empty
     * bookIdStr. Its books (when needBooks, at most bookLimit of them, -1 = all) are paid (2) when
     * the series is (seriesPayed 2) or when a paid series holds them (payedSeriesBookIdStr,
     * comma-separated ids), else 1; with needReadRecord they carry the member's last read page.
     */
    public Series getSeriesById(int seriesId, int seriesPayed, boolean needBooks, String payedSeriesBookIdStr, boolean needReadRecord, int bookLimit) {
        Series series = readSeries(seriesId, needBooks);
        if (series == null) {
            // When the series is not stored, the result is a placeholder with the requested id, no
            // books, an empty bookIdStr and the caller's seriesPayed, so this method never returns
            // null.
            return new Series(seriesId, null, 0, null, null, 0, null, null, 0, 0, 0, null, null, "",
                    new ArrayList<Book>(), 0, new HashMap<Integer, Integer>(), seriesPayed, 0, 0, 0);
        }
        series.payed = seriesPayed;
        // Unparsable pieces of payedSeriesBookIdStr are ignored, and null or empty gives an empty
        // list, so then only seriesPayed 2 can mark books paid.
        ArrayList<Integer> payedIds = splitIds(payedSeriesBookIdStr);
        // bookLimit -1, or any negative, keeps every book. Otherwise the list is cut to its first
        // bookLimit entries: 5 books with bookLimit 3 keep books 0 to 2, and bookLimit 0 keeps
        // none.
        if (bookLimit >= 0 && series.mBooks.size() > bookLimit) {
            series.mBooks.subList(bookLimit, series.mBooks.size()).clear();
            // mBooksIndex maps a book id to its list position, so after the cut it is rebuilt from
            // the shortened list; without this it would still hold the ids of dropped books.
            series.mBooksIndex.clear();
            for (int i = 0; i < series.mBooks.size(); i++) {
                series.mBooksIndex.put(series.mBooks.get(i).id, i);
            }
        }
        for (Book book : series.mBooks) {
            // For example, with seriesPayed 1 and payedIds [12, 15], book 15 gets 2 and book 13
            // gets 1; with seriesPayed 2, every kept book gets 2.
            book.payed = (seriesPayed == 2 || payedIds.contains(book.id)) ? 2 : 1;
            if (needReadRecord) {
                // With no member logged in, the lookup uses member id -1, which finds records only
                // if some were stored under -1. Each book costs one more query.
                book.lastPageNo = getLastPageNo(MyApplication.instance.member == null ? -1 : MyApplication.instance.member.id, book.id);
            }
        }
        return series;
    }

    /** The member's last read page of the book, 0 when none. */
    int getLastPageNo(int memberId, int bookId) {
        // If several rows exist for the pair, the one with the newest last_read_time wins;
        // insertReadRecord itself keeps one row per pair.
        Cursor c = db().query("read_record", new String[]{"last_page_no"}, "book_id = ? AND member_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, "last_read_time DESC", "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns null when no row has the id. Without withBooks, the Series gets empty book and index
     * collections but still carries the stored bookIdStr.
     */
    private Series readSeries(int seriesId, boolean withBooks) {
        Cursor c = db().query("series", null, "series_id = ?", new String[]{String.valueOf(seriesId)}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String bookIdStr = c.getString(c.getColumnIndex("series_book_id"));
            ArrayList<Book> books = new ArrayList<>();
            HashMap<Integer, Integer> index = new HashMap<>();
            if (withBooks) {
                // Books are looked up one by one in id-list order, and a missing book is skipped.
                // The index records each book's position in books: "7,8,9" with 8 absent gives
                // books [7, 9] and index {7:0, 9:1}.
                for (int bookId : splitIds(bookIdStr)) {
                    Book book = getBookById(bookId);
                    if (book != null) {
                        index.put(bookId, books.size());
                        books.add(book);
                    }
                }
            }
            return new Series(seriesId, c.getString(c.getColumnIndex("series_identifier")),
                    c.getInt(c.getColumnIndex("series_company_id")), c.getString(c.getColumnIndex("series_company_identifier")),
                    c.getString(c.getColumnIndex("series_name")), c.getInt(c.getColumnIndex("series_type")),
                    c.getString(c.getColumnIndex("series_cover")), c.getString(c.getColumnIndex("series_thumb")),
                    c.getInt(c.getColumnIndex("series_sell_status")), c.getDouble(c.getColumnIndex("series_current_price")),
                    c.getDouble(c.getColumnIndex("series_original_price")), c.getString(c.getColumnIndex("series_url")),
                    c.getString(c.getColumnIndex("series_channel_cover")), bookIdStr, books, 0, index, 1, 0, 0,
                    c.getLong(c.getColumnIndex("update_time")));
        } finally {
            c.close();
        }
    }

    /**
     * A stored book (payed 1: the screens correct it), or null.
     */
    public Book getBookById(int bookId) {
        // LIMIT 1 on book_id; a missing row gives null, which readSeries and getMessageGoods treat
        // as not stored.
        Cursor c = db().query("book", null, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new Book(bookId, c.getString(c.getColumnIndex("book_identifier")), c.getInt(c.getColumnIndex("book_company_id")),
                    c.getString(c.getColumnIndex("book_company_identifier")), c.getString(c.getColumnIndex("book_name")),
                    c.getString(c.getColumnIndex("book_author")), c.getString(c.getColumnIndex("book_copyright")),
                    c.getInt(c.getColumnIndex("book_charge")), c.getString(c.getColumnIndex("book_cover")),
                    c.getDouble(c.getColumnIndex("book_current_price")), c.getDouble(c.getColumnIndex("book_original_price")),
                    c.getString(c.getColumnIndex("book_intro")), c.getInt(c.getColumnIndex("book_page")), 1, 0, 0, 0,
                    c.getLong(c.getColumnIndex("update_time")), c.getLong(c.getColumnIndex("discount_start")),
                    c.getLong(c.getColumnIndex("discount_end")), c.getDouble(c.getColumnIndex("discount_price")));
        } finally {
            c.close();
        }
    }

    private ArrayList<String> getChannelCovers(int channelId) {
        ArrayList<String> covers = new ArrayList<>();
        Cursor c = db().query("channel_cover", new String[]{"series_channel_cover"}, "channel_id = ?",
                new String[]{String.valueOf(channelId)}, null, null, "cover_order");
        try {
            while (c.moveToNext()) {
                covers.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return covers;
    }

    /** "3,1,2" → [3, 1, 2]; null, empty and bad pieces give nothing. */
    public static ArrayList<Integer> splitIds(String idStr) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(idStr)) {
            // Pieces are trimmed before parsing and bad ones are caught one at a time, so " 3,
            // x,2" gives [3, 2] and ",," gives an empty list; the string's order and any
            // duplicates are kept.
            for (String s : idStr.split(",")) {
                try {
                    ids.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        return ids;
    }

    /** 1 when the member keeps the item (type 1 book, 2 series) on the bookshelf, else 0. */
    public int getItemCollStatus(int itemId, int type, int userId) {
        Cursor c = db().query("book_shelf", new String[]{"id"}, "id = ? AND type = ? AND member_id = ?",
                new String[]{String.valueOf(itemId), String.valueOf(type), String.valueOf(userId)}, null, null, null, "1");
        try {
            // Only a match on id, type and member together counts; the same id kept as the other
            // type does not.
            return c.moveToFirst() ? Const.COLL_COLL : Const.COLL_NOT_COLL;
        } finally {
            c.close();
        }
    }

    /** Whether the book (type 1) or series (other types) is stored. */
    public boolean itemIsExists(int type, int id) {
        // Any type other than ITEM_TYPE_BOOK is looked up in the series table.
        Cursor c = type == Const.ITEM_TYPE_BOOK
                ? db().query("book", new String[]{"book_id"}, "book_id = ?", new String[]{String.valueOf(id)}, null, null, null, "1")
                : db().query("series", new String[]{"series_id"}, "series_id = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** As itemIsExists, but a series only counts when its book list is stored too. */
    public boolean itemIsExistsWithSeriesBookStrCheck(int type, int id) {
        if (type == Const.ITEM_TYPE_BOOK) {
            return itemIsExists(Const.ITEM_TYPE_BOOK, id);
        }
        Cursor c = db().query("series", new String[]{"series_book_id"}, "series_id = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
        try {
            // A series row whose series_book_id is null or empty counts as absent here, although
            // itemIsExists would find it.
            return c.moveToFirst() && !TextUtils.isEmpty(c.getString(0));
        } finally {
            c.close();
        }
    }

    /** The server's search keywords, in the server's order. */
    public ArrayList<String> getKeywordList() {
        ArrayList<String> words = new ArrayList<>();
        // Ordered by rowid, which rises with each insert, so the list comes back in the order
        // saveKeywordList inserted it.
        Cursor c = db().query("search", new String[]{"search_keyword"}, null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                words.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return words;
    }

    public void saveKeywordList(ArrayList<String> words) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The whole table is cleared and refilled inside the transaction, so a failure partway
            // through leaves the previous keywords in place.
            db.delete("search", null, null);
            for (String word : words) {
                ContentValues v = new ContentValues();
                v.put("search_keyword", word);
                db.insert("search", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The current member's last searches, newest first, each once, at most 10. */
    public ArrayList<String> getSearchRecord() {
        Member member = MyApplication.instance.member;
        ArrayList<String> words = new ArrayList<>();
        // With no member logged in, the query uses id -1. When two words share a search_time, such
        // as two saved in the same millisecond, rowid decides, so the later insert still comes
        // first. The LIMIT matches the trim in insertSearchRecord.
        Cursor c = db().query("search_record", new String[]{"search_word"}, "member_id = ?",
                new String[]{String.valueOf(member == null ? -1 : member.id)}, null, null,
                "search_time DESC, rowid DESC", String.valueOf(SEARCH_RECORD_MAX));
        try {
            while (c.moveToNext()) {
                words.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return words;
    }

    /** Puts a word at the top of the member's search history and drops what falls past 10. */
    public void insertSearchRecord(int memberId, String word) {
        String member = String.valueOf(memberId);
        // Deleting the same word first keeps each word once per member: searching "cat" again
        // moves it to the top instead of adding a second row.
        db().delete("search_record", "member_id = ? AND search_word = ?", new String[]{member, word});
        ContentValues v = new ContentValues();
        v.put("member_id", memberId);
        v.put("search_word", word);
        v.put("search_time", System.currentTimeMillis());
        db().insert("search_record", null, v);
        // Keeps only this member's newest SEARCH_RECORD_MAX rows, in the order getSearchRecord
        // uses. With 10 stored, the eleventh insert pushes the oldest outside the subquery's
        // LIMIT, and that row is deleted. Other members' rows are untouched.
        db().delete("search_record", "member_id = ? AND rowid NOT IN (SELECT rowid FROM search_record WHERE member_id = ?"
                + " ORDER BY search_time DESC, rowid DESC LIMIT " + SEARCH_RECORD_MAX + ")", new String[]{member, member});
    }

    /** api_request: whether the request apiId is due (its interval has passed since local_time). */
    public boolean apiRequestIsDue(int apiId, long now) {
        Cursor c = db().query("api_request", new String[]{"api_interval_time", "local_time"}, "api_id = ?",
                new String[]{String.valueOf(apiId)}, null, null, null);
        try {
            // No row counts as due. Otherwise, with api_interval_time 60000 and local_time 100000,
            // now 150000 gives 50000 < 60000 and is not due, while now 160000 is due.
            return !c.moveToFirst() || now - c.getLong(1) >= c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** api_request: the request apiId got its data at time (0 makes it due again). */
    public void setApiRequestTime(int apiId, long time) {
        ContentValues v = new ContentValues();
        v.put("local_time", time);
        // Only an existing api_request row changes; for an apiId with no row, nothing is stored
        // and apiRequestIsDue keeps answering due.
        db().update("api_request", v, "api_id = ?", new String[]{String.valueOf(apiId)});
    }

    // ---- start: tokens, app settings, the member ----

    /** The device token (table device), or null. */
    public String getDeviceToken() {
        return getToken("device", "device_token");
    }

    /** The app token (table app), or null. */
    public String getAppToken() {
        return getToken("app", "app_token");
    }

    /** Only a token that the server handed out (send_check 2) counts. */
    private String getToken(String table, String column) {
        // Rows with any other send_check value are ignored, so such a token reads as null.
        Cursor c = db().query(table, new String[]{column}, "send_check = ?",
                new String[]{String.valueOf(Const.TokenSendFlag.SEND)}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Replaces the device and app tokens with those the server handed out. */
    public void saveTokens(String deviceToken, String appToken) {
        SQLiteDatabase db = db();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Both tables are emptied and each gets one new row, with the same creation time, in
            // the same transaction, so the device and app tokens are replaced together.
            db.delete("device", null, null);
            db.delete("app", null, null);
            ContentValues d = new ContentValues();
            d.put("device_token", deviceToken);
            d.put("device_create_time", now);
            d.put("send_check", Const.TokenSendFlag.SEND);
            db.insert("device", null, d);
            ContentValues a = new ContentValues();
            a.put("app_token", appToken);
            a.put("app_create_time", now);
            a.put("send_check", Const.TokenSendFlag.SEND);
            db.insert("app", null, a);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored app settings (one client_setting row), or null. */
    public ContentValues getClientSetting() {
        // Only the first row is read, and saveClientSetting keeps at most one. The returned
        // ContentValues holds just these seven columns, not the whole row.
        Cursor c = db().query("client_setting", null, null, null, null, null, null, "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues v = new ContentValues();
            v.put("app_type", c.getInt(c.getColumnIndex("app_type")));
            v.put("app_identifier", c.getString(c.getColumnIndex("app_identifier")));
            v.put("company_id", c.getInt(c.getColumnIndex("company_id")));
            v.put("company_identifier", c.getString(c.getColumnIndex("company_identifier")));
            v.put("coin_name", c.getString(c.getColumnIndex("coin_name")));
            v.put("speed_url", c.getString(c.getColumnIndex("speed_url")));
            v.put("share_url", c.getString(c.getColumnIndex("share_url")));
            return v;
        } finally {
            c.close();
        }
    }

    public void saveClientSetting(ContentValues setting) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("client_setting", null, null);
            // The caller's ContentValues goes in as it is, so its keys must be client_setting
            // column names.
            db.insert("client_setting", null, setting);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The member the app runs as: the member logged in last (member_login_status 1) who is not a
     * guest, else the device's guest (member_type 2), else null.
     */
    public Member getLoginMember() {
        Cursor c = db().query("member", null, "member_login_status = ?",
                new String[]{String.valueOf(Const.LOGIN_STATUS_LOGIN)}, null, null,
                "member_type = " + Const.UserType.USER_TYPE_GUEST + ", member_login_time DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Member member = new Member();
            member.id = c.getInt(c.getColumnIndex("member_id"));
            member.type = c.getInt(c.getColumnIndex("member_type"));
            member.account = c.getString(c.getColumnIndex("member_account"));
            member.loginToken = c.getString(c.getColumnIndex("member_login_token"));
            member.mobile = c.getString(c.getColumnIndex("member_mobile"));
            // The query selects every column, so the profile columns that readMemberInfo looks up
            // are present in this row.
            readMemberInfo(c, member);
            return member;
        } finally {
            c.close();
        }
    }

    // ---- account: the logged-in member ----

    /**
     * Keeps a member that logged in (account or QQ) as the one logged in: its row is written anew
     * with status 1 and the time, every other non-guest member is logged out (status 2).
     */
    public void saveLoginMember(Member member) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues out = new ContentValues();
            out.put("member_login_status", Const.LOGIN_STATUS_LOGOUT);
            // Every non-guest row is logged out first, so among non-guests only the new member
            // ends up logged in. The guest row keeps its status, and getLoginMember ranks it last.
            db.update("member", out, "member_type != ?", new String[]{String.valueOf(Const.UserType.USER_TYPE_GUEST)});
            // The member's old row is removed and a fresh one inserted, so login status, token and
            // time start anew; a guest row with the same id is not touched.
            db.delete("member", "member_id = ? AND member_type != ?",
                    new String[]{String.valueOf(member.id), String.valueOf(Const.UserType.USER_TYPE_GUEST)});
            ContentValues v = new ContentValues();
            v.put("member_id", member.id);
            v.put("member_type", member.type);
            v.put("member_account", member.account);
            v.put("member_mobile", member.mobile);
            v.put("member_login_token", member.loginToken);
            v.put("member_login_status", Const.LOGIN_STATUS_LOGIN);
            v.put("member_login_time", System.currentTimeMillis());
            putMemberInfo(v, member);
            db.insert("member", null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Logs a member out (status 2); getLoginMember then gives the device's guest. */
    public void logoutMember(int memberId) {
        ContentValues v = new ContentValues();
        v.put("member_login_status", Const.LOGIN_STATUS_LOGOUT);
        // Guest rows are excluded, so the guest stays logged in and getLoginMember falls back to
        // it.
        db().update("member", v, "member_id = ? AND member_type != ?",
                new String[]{String.valueOf(memberId), String.valueOf(Const.UserType.USER_TYPE_GUEST)});
    }

    /** Keeps the device's guest (in place of any earlier one), logged in. */
    public void saveGuestMember(Member guest) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Every guest row is deleted first, so at most one guest exists. Profile columns are
            // not written for a guest.
            db.delete("member", "member_type = ?", new String[]{String.valueOf(Const.UserType.USER_TYPE_GUEST)});
            ContentValues v = new ContentValues();
            v.put("member_id", guest.id);
            v.put("member_type", Const.UserType.USER_TYPE_GUEST);
            v.put("member_account", guest.account);
            v.put("member_login_token", guest.loginToken);
            v.put("member_login_status", Const.LOGIN_STATUS_LOGIN);
            v.put("member_login_time", System.currentTimeMillis());
            db.insert("member", null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- personal: the member's profile ----

    /** The profile columns (nickname, avatar url, gender, birth date, province) of a member row. */
    private static void readMemberInfo(Cursor c, Member member) {
        member.nickname = c.getString(c.getColumnIndex("member_nickname"));
        member.logoUrl = c.getString(c.getColumnIndex("member_logo_url"));
        member.gender = c.getInt(c.getColumnIndex("member_gender"));
        member.birthday = c.getLong(c.getColumnIndex("member_birthday"));
        member.province = c.getInt(c.getColumnIndex("member_province"));
    }

    private static void putMemberInfo(ContentValues v, Member member) {
        v.put("member_nickname", member.nickname);
        v.put("member_logo_url", member.logoUrl);
        v.put("member_gender", member.gender);
        v.put("member_birthday", member.birthday);
        v.put("member_province", member.province);
    }

    /** Writes the member's profile to its row (after a save on the server). */
    public void updateMemberInfo(Member member) {
        ContentValues v = new ContentValues();
        putMemberInfo(v, member);
        // Matching on both id and type picks the row of that kind; if none matches, nothing is
        // written.
        db().update("member", v, "member_id = ? AND member_type = ?",
                new String[]{String.valueOf(member.id), String.valueOf(member.type)});
    }

    // ---- personal: messages and services ----
    // message.member_type has no declared type, so it keeps the integer it was given and a text
    // argument must be cast to match it.

    /**
     * The member's messages (those stored for its id and type), newest first; a book or series
     * attachment comes with the stored item (payed 2 when the member owns it, else 1), else null.
     */
    public ArrayList<Message> getMessage(int memberId, int memberType) throws SQLException {
        ArrayList<Message> messages = new ArrayList<>();
        // Newest first by message_time, with message_id deciding between messages of the same
        // time.
        Cursor c = db().query("message", null, "member_id = ? AND member_type = CAST(? AS INTEGER)",
                new String[]{String.valueOf(memberId), String.valueOf(memberType)}, null, null,
                "message_time DESC, message_id DESC");
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.id = c.getInt(c.getColumnIndex("message_id"));
                m.title = c.getString(c.getColumnIndex("message_title"));
                m.content = c.getString(c.getColumnIndex("message_content"));
                m.time = c.getLong(c.getColumnIndex("message_time"));
                m.readStatus = c.getInt(c.getColumnIndex("message_read_status"));
                m.accessoryType = c.getInt(c.getColumnIndex("accessory_type"));
                m.accessoryContent = c.getString(c.getColumnIndex("accessory_content"));
                m.accessoryAccessory = c.getString(c.getColumnIndex("accessory_accessory"));
                messages.add(m);
            }
        } finally {
            c.close();
        }
        // The paid-ids string is fetched once and reused for every message's attachment, and
        // attachments are read only after the message cursor is closed.
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        for (Message m : messages) {
            m.goods = getMessageGoods(m, memberId, payedSeriesBookIdStr);
        }
        return messages;
    }

    private Goods getMessageGoods(Message m, int memberId, String payedSeriesBookIdStr) throws SQLException {
        // Messages with any other accessory type carry no goods.
        if (m.accessoryType != Const.MsgAccessoryType.BOOK && m.accessoryType != Const.MsgAccessoryType.SERIES) {
            return null;
        }
        int id;
        try {
            // accessory_content holds the item id; a non-numeric or null value gives no goods.
            id = Integer.parseInt(m.accessoryContent);
        } catch (NumberFormatException e) {
            return null;
        }
        // A series attachment is read without its books.
        Goods goods = m.accessoryType == Const.MsgAccessoryType.BOOK ? getBookById(id) : readSeries(id, false);
        if (goods != null) {
            int status = PayDAO.getInstance().getItemPayStatus(memberId, id, m.accessoryType, payedSeriesBookIdStr);
            // Only status 2 marks the item paid; unlike payed(), open or waiting orders also come
            // out as 1 here.
            goods.payed = status == 2 ? 2 : 1;
        }
        return goods;
    }

    /**
     * Stores the messages the server sent for the member (with their books and series) and gives
     * back those that were new, as getMessage reads them.
     */
    public ArrayList<Message> insertMessages(ArrayList<Message> messages, int memberId, int memberType) throws SQLException {
        ArrayList<Message> added = new ArrayList<>();
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Message m : messages) {
                // The message's book or series is stored before the message itself. A series is
                // stored with needCheckField, so its empty fields do not overwrite stored ones.
                if (m.goods instanceof Book) {
                    insertOrUpdateBook((Book) m.goods);
                } else if (m.goods instanceof Series) {
                    insertOrUpdateSeries((Series) m.goods, true);
                }
                String[] args = {String.valueOf(m.id), String.valueOf(memberId), String.valueOf(memberType)};
                Cursor c = db.query("message", new String[]{"message_id"},
                        "message_id = ? AND member_id = ? AND member_type = CAST(? AS INTEGER)", args, null, null, null, "1");
                boolean exists;
                try {
                    // Looked up by message id, member id and member type together, so the same
                    // message id can be stored for different members.
                    exists = c.moveToFirst();
                } finally {
                    c.close();
                }
                ContentValues v = new ContentValues();
                v.put("message_read_status", m.readStatus);
                v.put("message_content", m.content);
                v.put("message_title", m.title);
                v.put("message_time", m.time);
                v.put("accessory_type", m.accessoryType);
                v.put("accessory_content", m.accessoryContent);
                v.put("accessory_accessory", m.accessoryAccessory);
                // An existing message is refreshed in place and left out of the returned list, so
                // messages the server sends again are not reported as new.
                if (exists) {
                    db.update("message", v, "message_id = ? AND member_id = ? AND member_type = CAST(? AS INTEGER)", args);
                } else {
                    v.put("message_id", m.id);
                    v.put("member_id", memberId);
                    v.put("member_type", memberType);
                    db.insert("message", null, v);
                    // goods is replaced by the stored item with this member's pay state, matching
                    // what getMessage would return for it.
                    m.goods = getMessageGoods(m, memberId, payedSeriesBookIdStr);
                    added.add(m);
                }
            }
            // If anything above throws, the transaction ends without being marked successful and
            // is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    /** The newest message id stored for the member, 0 when none: the server sends those after it. */
    public int getLastMessageId(int memberId, int memberType) {
        // Messages with the same id stored under another member type do not count toward the
        // maximum.
        Cursor c = db().query("message", new String[]{"MAX(message_id)"}, "member_id = ? AND member_type = CAST(? AS INTEGER)",
                new String[]{String.valueOf(memberId), String.valueOf(memberType)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** How many of the member's messages are unread (message_read_status 1). */
    public int getUnreadMessageCount(int memberId, int memberType) {
        Cursor c = db().query("message", new String[]{"COUNT(*)"},
                "member_id = ? AND member_type = CAST(? AS INTEGER) AND message_read_status = ?",
                new String[]{String.valueOf(memberId), String.valueOf(memberType), String.valueOf(Const.MSG_STATUS_NOT_READ)},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The member's services: index 0 those it may read (service_read_type -1), index 1 those it
     * joined (1), newest first.
     */
    public ArrayList<ArrayList<ServiceModel>> getServiceList(int memberId) {
        ArrayList<ServiceModel> read = new ArrayList<>();
        ArrayList<ServiceModel> join = new ArrayList<>();
        Cursor c = db().query("service", null, "service_member_id = ?", new String[]{String.valueOf(memberId)},
                null, null, "service_date DESC, service_id DESC");
        try {
            while (c.moveToNext()) {
                ServiceModel s = new ServiceModel();
                s.id = c.getInt(c.getColumnIndex("service_id"));
                s.title = c.getString(c.getColumnIndex("service_title"));
                s.date = c.getLong(c.getColumnIndex("service_date"));
                s.content = c.getString(c.getColumnIndex("service_content"));
                s.url = c.getString(c.getColumnIndex("service_url"));
                // readType JOIN goes to the joined list, and every other value, not only -1, goes
                // to the readable list; each list keeps the query's newest-first order.
                s.readType = c.getInt(c.getColumnIndex("service_read_type"));
                (s.readType == Const.ServiceReadType.JOIN ? join : read).add(s);
            }
        } finally {
            c.close();
        }
        ArrayList<ArrayList<ServiceModel>> lists = new ArrayList<>();
        lists.add(read);
        lists.add(join);
        return lists;
    }

    /** Replaces the member's services with the server's list. */
    public void saveServiceList(int memberId, ArrayList<ServiceModel> services) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Only this member's rows are replaced; other members' services stay.
            db.delete("service", "service_member_id = ?", new String[]{String.valueOf(memberId)});
            for (ServiceModel s : services) {
                ContentValues v = new ContentValues();
                v.put("service_id", s.id);
                v.put("service_member_id", memberId);
                v.put("service_title", s.title);
                v.put("service_date", s.date);
                v.put("service_content", s.content);
                v.put("service_url", s.url);
                v.put("service_read_type", s.readType);
                db.insert("service", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- viewer: the book it opens and the reading position (table read_record) ----

    /**
     * The book as the viewer opens it for the app's member: payed 2 when this device knows it was
     * bought, and the member's last read page (0 when none). Null when the book is not stored.
     */
    public Book getMyBookForViewer(int bookId) throws SQLException {
        Book book = getBookById(bookId);
        if (book == null) {
            return null;
        }
        // The member id is read directly, so a member must be set in MyApplication before the
        // viewer calls this.
        int memberId = MyApplication.instance.member.id;
        PayDAO pay = PayDAO.getInstance();
        // The item is asked for as type 1 (book); any status other than PAYED_PAYED, open orders
        // included, gives PAYED_NOT_PAYED.
        book.payed = pay.getItemPayStatus(memberId, bookId, 1, pay.getPayedSeriesBookIdStr()) == Const.PAYED_PAYED
                ? Const.PAYED_PAYED : Const.PAYED_NOT_PAYED;
        book.lastPageNo = getLastPageNo(memberId, bookId);
        return book;
    }

    /** The app's member is at pageNo of the book (now). */
    public void insertReadRecord(int bookId, int pageNo) {
        String[] args = {String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
        ContentValues v = new ContentValues();
        v.put("last_page_no", pageNo);
        v.put("last_read_time", System.currentTimeMillis());
        // Update first. Only when the member has no row for the book are book_id and member_id
        // added and a row inserted, so there is one row per book and member.
        if (db().update("read_record", v, "book_id = ? AND member_id = ?", args) == 0) {
            v.put("book_id", bookId);
            v.put("member_id", MyApplication.instance.member.id);
            db().insert("read_record", null, v);
        }
    }

    /**
     * The book set's channels (location 5) as the home page shows them: its series and books with
     * the member's paid state (2 bought, 4 an order not confirmed, else 1) and the books' download
     * state, which the read, log-in and buy buttons and the single book's download go by.
     */
    public ArrayList<Channel> getBookSetData(int location) throws SQLException {
        // Builds on getChannelData, so series and books arrive with their stored data, and the pay
        // and download state is then laid over them.
        ArrayList<Channel> channels = getChannelData(location);
        PayDAO pay = PayDAO.getInstance();
        String payedSeriesBookIdStr = pay.getPayedSeriesBookIdStr();
        // -1 when no member is logged in, passed on to PayDAO as it is.
        int memberId = MyApplication.instance.member == null ? -1 : MyApplication.instance.member.id;
        for (Channel channel : channels) {
            for (Series series : channel.seriesList) {
                // In PayDAO's lookup, type 2 is a series and type 1 a book; both use the paid-ids
                // string fetched once above.
                series.payed = payed(pay.getItemPayStatus(memberId, series.id, 2, payedSeriesBookIdStr));
                for (Book book : series.mBooks) {
                    book.payed = payed(pay.getItemPayStatus(memberId, book.id, 1, payedSeriesBookIdStr));
                    // getDownloadStatus gives the status at index 0 and the progress at index 1
                    // for each book.
                    int[] d = ViewerDAO.getInstance().getDownloadStatus(book.id);
                    book.dStatus = d[0];
                    book.dProgress = d[1];
                }
            }
        }
        return channels;
    }

    /** PayDAO's local order state as Goods.payed: success 2, open or waiting for confirmation 4, else 1. */
    static int payed(int payStatus) {
        // For example, 2 gives 2, 0 or 3 gives 4, and 1 or any other value gives 1.
        return payStatus == 2 ? 2 : payStatus == 0 || payStatus == 3 ? 4 : 1;
    }

    /** The categories in their order, each with its children. */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> list = new ArrayList<>();
        Cursor c = db().query("category", null, null, null, null, null, "category_order");
        try {
            while (c.moveToNext()) {
                Category category = new Category();
                category.id = c.getInt(c.getColumnIndex("category_id"));
                category.name = c.getString(c.getColumnIndex("category_name"));
                category.bookCount = c.getInt(c.getColumnIndex("category_book_count"));
                category.order = c.getInt(c.getColumnIndex("category_order"));
                category.openCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                // Children come from one extra query per category, ordered by their own
                // category_order.
                category.childList = getCategoryChildren(category.id);
                list.add(category);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private ArrayList<CategoryChild> getCategoryChildren(int parentId) {
        ArrayList<CategoryChild> list = new ArrayList<>();
        Cursor c = db().query("category_child", null, "category_parent_id = ?", new String[]{String.valueOf(parentId)},
                null, null, "category_order");
        try {
            while (c.moveToNext()) {
                CategoryChild child = new CategoryChild();
                child.id = c.getInt(c.getColumnIndex("category_child_id"));
                child.parentId = parentId;
                child.name = c.getString(c.getColumnIndex("category_name"));
                child.bookCount = c.getInt(c.getColumnIndex("category_book_count"));
                child.order = c.getInt(c.getColumnIndex("category_order"));
                child.openCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                list.add(child);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces the stored categories and their children. */
    public void saveCategories(ArrayList<Category> categories) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("category", null, null);
            // Both tables are cleared inside the transaction, so children of categories the server
            // no longer sends are removed too.
            db.delete("category_child", null, null);
            for (Category category : categories) {
                ContentValues v = new ContentValues();
                v.put("category_id", category.id);
                v.put("category_name", category.name);
                v.put("category_book_count", category.bookCount);
                v.put("category_order", category.order);
                v.put("category_open_book_count", category.openCount);
                db.insert("category", null, v);
                for (CategoryChild child : category.childList) {
                    ContentValues cv = new ContentValues();
                    cv.put("category_child_id", child.id);
                    // The parent id comes from the enclosing category, not from child.parentId.
                    cv.put("category_parent_id", category.id);
                    cv.put("category_name", child.name);
                    cv.put("category_book_count", child.bookCount);
                    cv.put("category_order", child.order);
                    cv.put("category_open_book_count", child.openCount);
                    db.insert("category_child", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

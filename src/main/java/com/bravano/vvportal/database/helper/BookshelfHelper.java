/*
 * Builds the app's local SQLite database, bookshelf.db, at version 1. SQLiteOpenHelper calls
 * onCreate only when no database file exists yet, and it runs that call inside one transaction.
 * onCreate first runs createTables, which issues every CREATE TABLE and CREATE INDEX statement,
 * and then seeds api_request with one row per API id. The seed step writes to api_request, so
 * createTables must run before it. The helper keeps no state of its own; all data lives in the
 * tables it defines.
 */
package com.bravano.vvportal.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.constants.Const;

public class BookshelfHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Public, so code outside the helper can name the same file.
     */
    public static final String DATABASE_NAME = "bookshelf.db";

    /**
     * A null factory gives the default cursor factory. The file is not opened here; opening it,
     * and running onCreate, happens on the first getReadableDatabase or getWritableDatabase call.
     */
    public BookshelfHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Seeding must come after table creation because api_request has to exist first. If any
        // statement throws, the transaction around onCreate rolls back, so no partial schema or
        // seed is kept.
        createTables(db);
        insertTableApiRequest(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Every listed id gets the same interval of 3,600,000 ms. Its local_time is left at the column
     * default of 0.
     */
    private void insertTableApiRequest(SQLiteDatabase db) {
        // The product 60 × 60 × 1000 = 3,600,000 is far below Integer.MAX_VALUE, so int does not
        // overflow.
        final int oneHour = 60 * 60 * 1000;//一小时的毫秒数

        insertApiRequestIntervalTime(db, Const.API_ID_GET_HOME_PAGE_DATA, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_REC_DATA, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_CATEGORY, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_RANK_LIST, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_USER_INFO, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_MESSAGE, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_BUY_LIST, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_KEYWORD, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_BOOK_ID, oneHour);
        insertApiRequestIntervalTime(db, Const.API_ID_GET_SERVICE, oneHour);
    }

    /**
     * api_id is the primary key, so a row with an id already present breaks the key.
     * SQLiteDatabase.insert then returns -1 instead of throwing, and if two constants shared a
     * value, only the first interval would be stored.
     */
    private void insertApiRequestIntervalTime(SQLiteDatabase db, int api_id, int api_interval_time) {
        ContentValues values = new ContentValues();
        values.put("api_id", api_id);
        values.put("api_interval_time", api_interval_time);

        db.insert("api_request", null, values);
    }

    /**
     * No table declares a foreign key, so the order of these calls does not change the schema.
     * Each method issues its own statements through db.execSQL.
     */
    private void createTables(SQLiteDatabase db) {
        createTableApiRequest(db);
        createTableDevice(db);
        createTableApp(db);
        createTableChannel(db);
        createTableChannelCover(db);
        createTableSeries(db);
        createTableBook(db);
        createTableCategory(db);
        createTableCategoryChild(db);
        createTableClientSetting(db);
        createTableMessage(db);
        createTableSearchRecord(db);
        createTableMember(db);
        createTableBookShelf(db);
        createTableSearch(db);
        createTableReadRecord(db);
        createTableAlipay(db);
        createTableBuyRecord(db);
        createTableService(db);
        createTableBookDownload(db);
        createTableViewer(db);
    }

    /**
     * Download state of each book on this device (d_status as Goods.dStatus: 0 none, 1 downloading,
     * 2 stopped, 3 done, 4 waiting; d_progress 0-100), the book's files as the server named them,
     * and each downloaded page's auth range in the book_file_url file.
     */
    private void createTableBookDownload(SQLiteDatabase db) {
        // With book_id as the primary key, a book can have at most one download row. Inserts that
        // omit d_status, d_progress or d_trial get 0.
        db.execSQL("CREATE TABLE book_download(book_id INTEGER PRIMARY KEY, d_status INTEGER DEFAULT 0, d_progress INTEGER DEFAULT 0, d_trial INTEGER DEFAULT 0, book_page INTEGER, book_free_page INTEGER, book_width INTEGER, book_height INTEGER, book_menu_visible INTEGER, book_display INTEGER, book_file_url TEXT, book_big_pdf_url TEXT, book_font_url TEXT)");
        // The composite key allows one auth range per page of a book. For example, inserting (7,
        // 3, …) twice conflicts on the second insert.
        db.execSQL("CREATE TABLE book_download_page(book_id INTEGER, page_no INTEGER, auth_start INTEGER, auth_end INTEGER, PRIMARY KEY(book_id, page_no))");
    }

    /**
     * The viewer's data of each book (table of contents, link settings, page links and their media,
     * as the server sends them) and the members' bookmarks.
     */
    private void createTableViewer(SQLiteDatabase db) {
        // None of the viewer tables declares a key, so rows are tied to a book only through
        // book_id and the same data can be stored twice.
        db.execSQL("CREATE TABLE viewer_menu(book_id INTEGER, menu_id INTEGER, menu_title TEXT, start_page INTEGER, menu_level INTEGER, menu_order INTEGER)");
        db.execSQL("CREATE TABLE viewer_link_setting(book_id INTEGER, link_type INTEGER, show_frame INTEGER, frame_color TEXT)");
        db.execSQL("CREATE TABLE viewer_link(book_id INTEGER, link_id INTEGER, page_no INTEGER, position_x REAL, position_y REAL, position_w REAL, position_h REAL, show_type INTEGER, show_value TEXT, event_type INTEGER, event_value TEXT)");
        db.execSQL("CREATE TABLE viewer_media(book_id INTEGER, media_id INTEGER, media_url TEXT)");
        db.execSQL("CREATE TABLE viewer_bookmark(book_id INTEGER, member_id INTEGER, page_no INTEGER, add_time INTEGER)");
        // The index leads with book_id and then page_no. SQLite can use it to find all links of
        // one book, or the links of one page in it.
        db.execSQL("CREATE INDEX tbl_viewer_link_b_p ON viewer_link(book_id, page_no)");
    }

    private void createTableService(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE service(service_id INTEGER, service_member_id INTEGER, service_title TEXT,  service_date INTEGER, service_content TEXT, service_url TEXT, service_read_type INTEGER)";
        db.execSQL(sql);

        // The index leads with service_id. It serves lookups by service id alone or by both
        // columns, but not by member id alone.
        sql = "CREATE INDEX tbl_service_id_mi ON service(service_id, service_member_id)";
        db.execSQL(sql);
    }

    private void createTableChannelCover(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE channel_cover(channel_id INTEGER , series_channel_cover TEXT,  cover_order INTEGER)";
        db.execSQL(sql);

        // The index is not unique, so a channel can have several cover rows.
        sql = "CREATE INDEX tbl_channel_cover_channel_id ON channel_cover(channel_id)";
        db.execSQL(sql);
    }

    private void createTableApiRequest(SQLiteDatabase db) {
        String sql;
        // Declaring api_id as INTEGER PRIMARY KEY makes it the rowid alias, so there is one row
        // per id. local_time needs a default because the seed rows set only the id and the
        // interval.
        sql = "CREATE TABLE api_request(api_id INTEGER PRIMARY KEY, api_interval_time INTEGER,  local_time INTEGER DEFAULT 0)";
        db.execSQL(sql);
    }

    private void createTableDevice(SQLiteDatabase db) {
        String sql;
        // No key is declared, so nothing limits the table to a single token row; the same holds
        // for the app table.
        sql = "CREATE TABLE device(device_token TEXT, device_create_time INTEGER, send_check INTEGER)";
        db.execSQL(sql);
    }

    private void createTableApp(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE app(app_token TEXT, app_create_time INTEGER, send_check INTEGER)";
        db.execSQL(sql);
    }

    private void createTableClientSetting(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE client_setting(app_type INTEGER, app_identifier TEXT, company_id INTEGER,company_identifier TEXT, coin_name TEXT, speed_url TEXT, share_url TEXT)";
        db.execSQL(sql);
    }

    private void createTableMember(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE member(member_id INTEGER, member_type INTEGER, member_gender INTEGER,  member_birthday INTEGER, member_yue REAL, member_identifier TEXT, member_login_token TEXT,  member_nickname TEXT, member_account TEXT, member_mobile TEXT, member_mail TEXT,  member_logo_url TEXT, member_province INTEGER, member_login_status INTEGER, member_login_time INTEGER)";
        db.execSQL(sql);

        // The column order lets SQLite use this index for filters on member_type, optionally
        // narrowed by login status and then member_id.
        sql = "CREATE INDEX tbl_member_t_ls_mi ON member(member_type, member_login_status, member_id)";
        db.execSQL(sql);
    }

    private void createTableChannel(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE channel(channel_id INTEGER, channel_name TEXT,  channel_show_type INTEGER, channel_show_in_client INTEGER, channel_type INTEGER,  channel_order INTEGER, channel_series_id TEXT, channel_location INTEGER, channel_identifier TEXT)";
        db.execSQL(sql);

        // The index leads with channel_location and then channel_order. SQLite can use it to read
        // one location's channels already in channel_order.
        sql = "CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location, channel_order, channel_id)";
        db.execSQL(sql);
    }

    private void createTableSeries(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE series(series_id INTEGER, series_identifier TEXT, series_company_id INTEGER,  series_company_identifier TEXT, series_name TEXT, series_type INTEGER, series_cover TEXT,  series_book_id TEXT, series_sell_status INTEGER, series_current_price REAL,  series_original_price REAL, series_url TEXT, series_channel_cover TEXT, series_thumb TEXT,  update_time INTEGER)";
        db.execSQL(sql);

        // series_id is not declared unique. This index speeds lookups by id but does not prevent
        // duplicate rows.
        sql = "CREATE INDEX tbl_series_si ON series(series_id)";
        db.execSQL(sql);
    }

    private void createTableBook(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE book(book_id INTEGER, book_identifier TEXT, book_company_id INTEGER,  book_company_identifier TEXT, book_page INTEGER, book_name TEXT, book_author TEXT,  book_copyright TEXT, book_open INTEGER, book_charge INTEGER, book_current_price REAL,  book_original_price REAL, book_cover TEXT, book_intro TEXT, update_time INTEGER, discount_start INTEGER,  discount_end INTEGER, discount_price INTEGER)";
        db.execSQL(sql);

        // book_open is the leading index column. A query filtering by book_open can use the index;
        // one filtering only by book_id cannot.
        sql = "CREATE INDEX tbl_book_v_bi ON book(book_open, book_id)";
        db.execSQL(sql);
    }

    private void createTableBookShelf(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE book_shelf(member_id INTEGER, id INTEGER, type INTEGER,  item_add_book_count INTEGER DEFAULT 0, add_time INTEGER, order_no INTEGER)";
        db.execSQL(sql);

        // The index leads with id, then member_id, type and add_time. No column is declared
        // unique, so the same item can be shelved more than once.
        sql = "CREATE INDEX tbl_bs_id_mem_id_type_add_time ON book_shelf(id, member_id, type, add_time)";
        db.execSQL(sql);
    }

    private void createTableReadRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE read_record( member_id INTEGER, book_id INTEGER,  last_page_no INTEGER, last_read_time INTEGER)";
        db.execSQL(sql);

        // The table has no key on (member_id, book_id), so repeated inserts keep several rows per
        // pair. The index leads with book_id, then member_id and time.
        sql = "CREATE INDEX tbl_read_rec_id_mem_id_time ON read_record(book_id, member_id, last_read_time)";
        db.execSQL(sql);
    }

    private void createTableCategory(SQLiteDatabase db) {
        String sql;
        // category_id aliases the rowid, so inserting an id that already exists conflicts instead
        // of adding a second row; category_child_id works the same way.
        sql = "CREATE TABLE category(category_id INTEGER PRIMARY KEY, category_name TEXT,  category_book_count INTEGER, category_order INTEGER, category_open_book_count INTEGER)";
        db.execSQL(sql);
    }

    private void createTableCategoryChild(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE category_child(category_child_id INTEGER PRIMARY KEY,  category_open_book_count INTEGER, category_parent_id INTEGER, category_order INTEGER,  category_name TEXT, category_book_count INTEGER)";
        db.execSQL(sql);

        // This non-unique index finds all children of one parent category.
        sql = "CREATE INDEX tbl_cate_child_parent_id ON category_child(category_parent_id)";
        db.execSQL(sql);
    }

    private void createTableSearchRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE search_record(member_id INTEGER, search_word TEXT, search_time INTEGER)";
        db.execSQL(sql);

        // The index orders each member's searches by search_time, so one member's history can be
        // read by time.
        sql = "CREATE INDEX tbl_search_record_mem_id_search_time ON search_record(member_id, search_time)";
        db.execSQL(sql);
    }

    private void createTableSearch(SQLiteDatabase db) {
        String sql;
        // The table has one text column and no key or index, so duplicate keywords are kept as
        // separate rows.
        sql = "CREATE TABLE search( search_keyword TEXT)";
        db.execSQL(sql);
    }

    private void createTableMessage(SQLiteDatabase db) {
        String sql;
        // member_type has no declared type, so SQLite gives it no affinity and stores each value
        // as it is given.
        sql = "CREATE TABLE message(member_id INTEGER, member_type, message_read_status INTEGER,  message_content TEXT, message_title TEXT, message_id INTEGER, message_time INTEGER,  accessory_type INTEGER, accessory_content TEXT, accessory_accessory TEXT)";
        db.execSQL(sql);

        // The index leads with member_id and then read status, which fits lookups of one member's
        // messages in a given read state.
        sql = "CREATE INDEX tbl_msg_mem_id_msg_status_msg_id ON message(member_id, message_read_status, message_id)";
        db.execSQL(sql);
    }

    private void createTableAlipay(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE alipay(id INTEGER, type INTEGER, company_id INTEGER, company_identifier TEXT,  identifier TEXT, member_id INTEGER, pay_status INTEGER, price REAL, order_no TEXT, time INTEGER,  name TEXT)";
        db.execSQL(sql);

        // The index leads with pay_status and then order_no. A lookup by order_no alone cannot use
        // it.
        sql = "CREATE INDEX tbl_alipay_status_order_type_mem_id ON alipay(pay_status, order_no, type, member_id)";
        db.execSQL(sql);
    }

    private void createTableBuyRecord(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE buy_record(id INTEGER, type INTEGER, company_id INTEGER, company_identifier TEXT,  identifier TEXT, member_id INTEGER, price REAL, time INTEGER, name TEXT, author TEXT, cover TEXT, category_name TEXT, buy_company_id INTEGER)";
        db.execSQL(sql);

        // The index leads with id and type, then member_id and buy_company_id. It is not unique,
        // so the same purchase can be recorded twice.
        sql = "CREATE INDEX tbl_buy_record_i_t_mi_bci ON buy_record(id, type, member_id, buy_company_id)";
        db.execSQL(sql);
    }
}

/*
 * Stores and reads each book's download state and viewer data in the shared database. A book has
 * one book_download row: setDownloadStatus and getDownloadStatus keep its status and progress, and
 * saveBookDownloadInfo fills in the file details plus each page's auth range in
 * book_download_page. getBookFileUrls, isTrialDownload, getPageAuthRange and getBookInfoById read
 * those back. saveBookViewerData replaces a book's menu, link settings, links and media in one
 * transaction, and getBookMenu, getLinkSetting and getPageLinks read them; getPageLinks turns
 * media ids into local file paths through viewer_media. Each method gets the connection through
 * db() on every call.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.util.ArrayList;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
 */
public class ViewerDAO {
    private static ViewerDAO instance;

    /**
     * The method is synchronized, so threads that call it at the same time on first use still
     * share a single instance.
     */
    public static synchronized ViewerDAO getInstance() {
        if (instance == null) {
            instance = new ViewerDAO();
        }
        return instance;
    }

    /**
     * The connection is fetched from DatabaseConnectionTool on every call; no connection is kept
     * in a field.
     */
    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }

    /**
     * Books downloading or waiting when the app stopped are marked stopped (their queue is gone).
     */
    public void changeAllDownloadingBookToStop() {
        ContentValues values = new ContentValues();
        // Status 1 (downloading) and 4 (waiting) both become 2 (stopped). d_progress is not
        // touched, so a stopped book keeps its percentage.
        values.put("d_status", 2);
        db().update("book_download", values, "d_status = ? OR d_status = ?", new String[]{"1", "4"});
    }

    // ---- download state: tables book_download and book_download_page (BookshelfHelper) ----

    /** {dStatus, dProgress} of a book as Goods holds them; {0, 0} when it was never queued. */
    public int[] getDownloadStatus(int bookId) {
        Cursor c = db().rawQuery("SELECT d_status, d_progress FROM book_download WHERE book_id = ?", new String[]{String.valueOf(bookId)});
        try {
            // With no row, the result is {0, 0}. calculateSeriesDownloadStatus counts that as none
            // of its states, so such a book alone gives a series status of 0.
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : new int[]{0, 0};
        } finally {
            c.close();
        }
    }

    public void setDownloadStatus(int bookId, int status, int progress) {
        ContentValues cv = new ContentValues();
        cv.put("d_status", status);
        cv.put("d_progress", progress);
        // Works as an upsert. The update runs first, and book_id is added only when no row matched
        // and a row must be inserted. An existing row keeps every column except status and
        // progress.
        if (db().update("book_download", cv, "book_id = ?", new String[]{String.valueOf(bookId)}) == 0) {
            cv.put("book_id", bookId);
            db().insert("book_download", null, cv);
        }
    }

    /**
     * Keeps what the server said of a book's files (columns of book_download named as in info)
     * and the auth range {start, end} of each page it sent; trial is true when it sent only the
     * free pages.
     */
    public void saveBookDownloadInfo(int bookId, ContentValues info, boolean trial, SparseArray<int[]> pageAuth) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Works on a copy, so d_trial and book_id are not added to the caller's info.
            ContentValues cv = new ContentValues(info);
            cv.put("d_trial", trial ? 1 : 0);
            // Same upsert as setDownloadStatus. An existing row keeps its d_status and d_progress
            // unless info names those columns.
            if (db.update("book_download", cv, "book_id = ?", new String[]{String.valueOf(bookId)}) == 0) {
                cv.put("book_id", bookId);
                db.insert("book_download", null, cv);
            }
            // The book's old page ranges are removed before the new ones are written, so a page
            // the server no longer sent has no range left. If an exception comes before
            // setTransactionSuccessful, the row update and this delete are rolled back together.
            db.delete("book_download_page", "book_id = ?", new String[]{String.valueOf(bookId)});
            for (int i = 0; i < pageAuth.size(); i++) {
                ContentValues page = new ContentValues();
                page.put("book_id", bookId);
                page.put("page_no", pageAuth.keyAt(i));
                // Each value in pageAuth must hold at least two ints: index 0 is the start and
                // index 1 is the end.
                page.put("auth_start", pageAuth.valueAt(i)[0]);
                page.put("auth_end", pageAuth.valueAt(i)[1]);
                db.insert("book_download_page", null, page);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** {book_file_url (the auth file), book_big_pdf_url (the pages), book_font_url}, or null. */
    public String[] getBookFileUrls(int bookId) {
        // The book_big_pdf_url filter makes a row that holds only status and progress (from
        // setDownloadStatus) return null, the same as a missing row.
        Cursor c = db().rawQuery("SELECT book_file_url, book_big_pdf_url, book_font_url FROM book_download WHERE book_id = ? AND book_big_pdf_url IS NOT NULL", new String[]{String.valueOf(bookId)});
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            c.close();
        }
    }

    /** True when the last download of the book held only its free pages. */
    public boolean isTrialDownload(int bookId) {
        Cursor c = db().rawQuery("SELECT d_trial FROM book_download WHERE book_id = ?", new String[]{String.valueOf(bookId)});
        try {
            // A missing row gives false, the same as a full download.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /** {authStart, authEnd} of a page in the book's auth file, or null when it was not sent. */
    public int[] getPageAuthRange(int bookId, int pageNo) {
        Cursor c = db().rawQuery("SELECT auth_start, auth_end FROM book_download_page WHERE book_id = ? AND page_no = ?", new String[]{String.valueOf(bookId), String.valueOf(pageNo)});
        try {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        } finally {
            c.close();
        }
    }

    // ---- the viewer: tables viewer_* (BookshelfHelper) and the book's row of book_download ----

    /** The book's files and pages as the download side stored them, or null. */
    public BookInfo getBookInfoById(int bookId) {
        // book_page IS NOT NULL skips rows that setDownloadStatus created without the server's
        // file info, so those books give null.
        Cursor c = db().rawQuery("SELECT book_page, book_free_page, book_width, book_height, book_menu_visible, book_display, book_file_url, book_big_pdf_url, book_font_url FROM book_download WHERE book_id = ? AND book_page IS NOT NULL", new String[]{String.valueOf(bookId)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            BookInfo bi = new BookInfo();
            bi.bookId = bookId;
            bi.bookPage = c.getInt(0);
            bi.bookFreePage = c.getInt(1);
            bi.bookWidth = c.getInt(2);
            bi.bookHeight = c.getInt(3);
            bi.bookMenuVisible = c.getInt(4);
            bi.bookDisplay = c.getInt(5);
            bi.bookFileUrl = c.getString(6);
            bi.bookBigPdfUrl = c.getString(7);
            bi.bookFontUrl = c.getString(8);
            return bi;
        } finally {
            c.close();
        }
    }

    /** The member's bookmarked pages of the book, in page order. */
    public ArrayList<Integer> getMemberBookmarksByBookId(int bookId, int memberId) {
        ArrayList<Integer> pages = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT page_no FROM viewer_bookmark WHERE book_id = ? AND member_id = ? ORDER BY page_no", new String[]{String.valueOf(bookId), String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                pages.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return pages;
    }

    public void addBookmark(int bookId, int memberId, int pageNo) {
        // The same page is deleted first, so a book, member and page have at most one bookmark.
        // Adding it again only renews add_time.
        deleteBookmark(bookId, memberId, pageNo);
        ContentValues cv = new ContentValues();
        cv.put("book_id", bookId);
        cv.put("member_id", memberId);
        cv.put("page_no", pageNo);
        cv.put("add_time", System.currentTimeMillis());
        db().insert("viewer_bookmark", null, cv);
    }

    public void deleteBookmark(int bookId, int memberId, int pageNo) {
        db().delete("viewer_bookmark", "book_id = ? AND member_id = ? AND page_no = ?", new String[]{String.valueOf(bookId), String.valueOf(memberId), String.valueOf(pageNo)});
    }

    /** The book's link settings by link type. */
    public SparseArray<LinkSetting> getLinkSetting(int bookId) {
        SparseArray<LinkSetting> settings = new SparseArray<>();
        Cursor c = db().rawQuery("SELECT link_type, show_frame, frame_color FROM viewer_link_setting WHERE book_id = ?", new String[]{String.valueOf(bookId)});
        try {
            while (c.moveToNext()) {
                LinkSetting ls = new LinkSetting();
                ls.linkType = c.getInt(0);
                // saveBookViewerData stores show_frame as 1 or 0, so any other value reads as
                // false.
                ls.showFrame = c.getInt(1) == 1;
                ls.frameColor = c.getString(2);
                // Entries are keyed by link type; if two rows share a type, the later row replaces
                // the earlier.
                settings.put(ls.linkType, ls);
            }
        } finally {
            c.close();
        }
        return settings;
    }

    /** Key 0: the table of contents (ArrayList of BookMenu); key 1: start page to its index. */
    public SparseArray<Object> getBookMenu(int bookId) {
        ArrayList<BookMenu> menus = new ArrayList<>();
        SparseArray<Integer> pageIndex = new SparseArray<>();
        Cursor c = db().rawQuery("SELECT menu_id, menu_title, start_page, menu_level FROM viewer_menu WHERE book_id = ? ORDER BY menu_order", new String[]{String.valueOf(bookId)});
        try {
            while (c.moveToNext()) {
                BookMenu menu = new BookMenu();
                menu.menuId = c.getInt(0);
                menu.title = c.getString(1);
                menu.startPage = c.getInt(2);
                menu.level = c.getInt(3);
                // Only the first entry that starts on a page is recorded. For start pages 1, 5, 5,
                // 9 the map is {1: 0, 5: 1, 9: 3}.
                if (pageIndex.get(menu.startPage) == null) {
                    pageIndex.put(menu.startPage, menus.size());
                }
                menus.add(menu);
            }
        } finally {
            c.close();
        }
        SparseArray<Object> result = new SparseArray<>();
        // The two values have different types, so callers must cast by key: 0 is an ArrayList of
        // BookMenu and 1 is a SparseArray of Integer.
        result.put(0, menus);
        result.put(1, pageIndex);
        return result;
    }

    /** The media file's path on the server relative to the book (such as "m/clip.mp4"), or null. */
    public String getMediaUrlByMediaId(int bookId, int mediaId) {
        Cursor c = db().rawQuery("SELECT media_url FROM viewer_media WHERE book_id = ? AND media_id = ?", new String[]{String.valueOf(bookId), String.valueOf(mediaId)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The links of a page, each with the local paths where its media are kept. */
    public ArrayList<MediaBaseEntity> getPageLinks(int bookId, int pageNo) throws SdCardNotMountException {
        ArrayList<MediaBaseEntity> links = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT link_id, position_x, position_y, position_w, position_h, show_type, show_value, event_type, event_value FROM viewer_link WHERE book_id = ? AND page_no = ? ORDER BY link_id", new String[]{String.valueOf(bookId), String.valueOf(pageNo)});
        try {
            while (c.moveToNext()) {
                MediaBaseEntity e = new MediaBaseEntity();
                e.objId = c.getInt(0);
                e.pageNo = pageNo;
                e.positionX = c.getFloat(1);
                e.positionY = c.getFloat(2);
                e.positionW = c.getFloat(3);
                e.positionH = c.getFloat(4);
                e.showType = c.getInt(5);
                e.showValue = c.getString(6);
                e.eventType = c.getInt(7);
                e.eventValue = c.getString(8);
                links.add(e);
            }
        } finally {
            c.close();
        }
        // Paths are resolved only after the link cursor is closed, so the lookups in mediaPath do
        // not run while that cursor is open.
        for (MediaBaseEntity e : links) {
            e.showFilePath = mediaPath(bookId, e.showValue);
            e.eventFilePath = mediaPath(bookId, e.eventValue);
        }
        return links;
    }

    /**
     * A show or event value is looked up only if it parses as an integer media id. For a value
     * such as "abc", or for null, Integer.parseInt throws NumberFormatException, which is ignored,
     * and the path is null. A numeric id with no viewer_media row also gives null; otherwise
     * FileTool maps the relative url to a local file.
     */
    private String mediaPath(int bookId, String mediaId) throws SdCardNotMountException {
        String url = null;
        try {
            url = getMediaUrlByMediaId(bookId, Integer.parseInt(mediaId));
        } catch (NumberFormatException ignored) {
        }
        return url == null ? null : FileTool.getLocalFileByUrl(bookId, url).getAbsolutePath();
    }

    /**
     * Replaces the book's viewer data with what the server sent: its table of contents, its link
     * settings, its page links and its media (id to relative url).
     */
    public void saveBookViewerData(int bookId, ArrayList<BookMenu> menus, SparseArray<LinkSetting> settings, ArrayList<MediaBaseEntity> links, SparseArray<String> media) {
        SQLiteDatabase db = db();
        String[] id = new String[]{String.valueOf(bookId)};
        // All four deletes and every insert share one transaction. An exception before
        // setTransactionSuccessful rolls everything back, so the book's earlier viewer data stays.
        db.beginTransaction();
        try {
            db.delete("viewer_menu", "book_id = ?", id);
            db.delete("viewer_link_setting", "book_id = ?", id);
            db.delete("viewer_link", "book_id = ?", id);
            db.delete("viewer_media", "book_id = ?", id);
            for (int i = 0; i < menus.size(); i++) {
                BookMenu m = menus.get(i);
                ContentValues cv = new ContentValues();
                cv.put("book_id", bookId);
                cv.put("menu_id", m.menuId);
                cv.put("menu_title", m.title);
                cv.put("start_page", m.startPage);
                cv.put("menu_level", m.level);
                // menu_order is the list index, so the ORDER BY menu_order in getBookMenu returns
                // the menus in the order they were given.
                cv.put("menu_order", i);
                db.insert("viewer_menu", null, cv);
            }
            for (int i = 0; i < settings.size(); i++) {
                LinkSetting ls = settings.valueAt(i);
                ContentValues cv = new ContentValues();
                cv.put("book_id", bookId);
                cv.put("link_type", ls.linkType);
                cv.put("show_frame", ls.showFrame ? 1 : 0);
                cv.put("frame_color", ls.frameColor);
                db.insert("viewer_link_setting", null, cv);
            }
            for (MediaBaseEntity e : links) {
                ContentValues cv = new ContentValues();
                cv.put("book_id", bookId);
                cv.put("link_id", e.objId);
                // Each link keeps its own page_no, so links for every page of the book can arrive
                // in one list; getPageLinks later filters them by page.
                cv.put("page_no", e.pageNo);
                cv.put("position_x", e.positionX);
                cv.put("position_y", e.positionY);
                cv.put("position_w", e.positionW);
                cv.put("position_h", e.positionH);
                cv.put("show_type", e.showType);
                cv.put("show_value", e.showValue);
                cv.put("event_type", e.eventType);
                cv.put("event_value", e.eventValue);
                db.insert("viewer_link", null, cv);
            }
            for (int i = 0; i < media.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("book_id", bookId);
                // The key is the media id that getMediaUrlByMediaId and mediaPath look up.
                cv.put("media_id", media.keyAt(i));
                cv.put("media_url", media.valueAt(i));
                db.insert("viewer_media", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

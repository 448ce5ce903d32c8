package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
 */
public class BookshelfDAO {
    private static BookshelfDAO instance;

    public static synchronized BookshelfDAO getInstance() {
        if (instance == null) {
            instance = new BookshelfDAO();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }

    // ---- bookshelf: tables book_shelf and read_record ----

    /**
     * The member's shelf ("shelf": ShelfItem books and series, each with its pay and download
     * state) and reading records ("record": ReadRecord, newest first, as many as the shelf's head
     * shows: 6 on a pad, 4 on a phone). Items whose book or series is not stored are left out.
     */
    public HashMap<String, ArrayList> getShelfData(int memberId) throws SQLException {
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        ArrayList<ShelfItem> shelf = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT id, type, item_add_book_count, add_time FROM book_shelf WHERE member_id = ? ORDER BY add_time DESC, rowid DESC",
                new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                int type = c.getInt(1);
                Goods goods;
                if (type == Const.ITEM_TYPE_BOOK) {
                    goods = getBook(memberId, id, payedSeriesBookIdStr);
                } else {
                    goods = getSeries(memberId, id, payedSeriesBookIdStr);
                    if (goods != null) {
                        ((Series) goods).addBookCount = c.getInt(2);
                    }
                }
                if (goods != null) {
                    shelf.add(new ShelfItem(type, goods, c.getLong(3)));
                }
            }
        } finally {
            c.close();
        }

        ArrayList<ReadRecord> records = new ArrayList<>();
        int max = MyApplication.instance.isPad ? 6 : 4;
        c = db().rawQuery("SELECT book_id, last_page_no FROM read_record WHERE member_id = ? ORDER BY last_read_time DESC",
                new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext() && records.size() < max) {
                Book book = getBook(memberId, c.getInt(0), payedSeriesBookIdStr);
                if (book != null) {
                    book.lastPageNo = c.getInt(1);
                    records.add(new ReadRecord(book, isShidu(book)));
                }
            }
        } finally {
            c.close();
        }

        HashMap<String, ArrayList> map = new HashMap<>();
        map.put("shelf", shelf);
        map.put("record", records);
        return map;
    }

    /** Trial reading as the viewer decides it: not bought, and charged or member-only for a guest. */
    public static boolean isShidu(Book book) {
        return book.payed != 2 && (book.charge == 3 || (book.charge == 2 && MyApplication.instance.member.type == 2));
    }

    private Book getBook(int memberId, int bookId, String payedSeriesBookIdStr) throws SQLException {
        Book book = BookStoreAndSetDAO.getInstance().getBookById(bookId);
        if (book != null) {
            book.payed = BookStoreAndSetDAO.payed(PayDAO.getInstance().getItemPayStatus(memberId, bookId, 1, payedSeriesBookIdStr));
            book.lastPageNo = BookStoreAndSetDAO.getInstance().getLastPageNo(memberId, bookId);
            int[] d = ViewerDAO.getInstance().getDownloadStatus(bookId);
            book.dStatus = d[0];
            book.dProgress = d[1];
        }
        return book;
    }

    private Series getSeries(int memberId, int seriesId, String payedSeriesBookIdStr) throws SQLException {
        if (!BookStoreAndSetDAO.getInstance().itemIsExists(Const.ITEM_TYPE_SERIES, seriesId)) {
            return null;
        }
        int payed = BookStoreAndSetDAO.payed(PayDAO.getInstance().getItemPayStatus(memberId, seriesId, 2, payedSeriesBookIdStr));
        Series series = BookStoreAndSetDAO.getInstance().getSeriesById(seriesId, payed, true, payedSeriesBookIdStr, true, -1);
        for (Book book : series.mBooks) {
            int[] d = ViewerDAO.getInstance().getDownloadStatus(book.id);
            book.dStatus = d[0];
            book.dProgress = d[1];
        }
        int[] status = calculateSeriesDownloadStatus(series, 0);
        series.dStatus = status[0];
        series.dProgress = status[1];
        return series;
    }

    /**
     * A series' download state from its books' (Goods.dStatus): any downloading 1, else any waiting
     * 4, else all done 3, else any stopped or done 2, else none 0; a series without books keeps
     * currentSeriesStatus. Returns {status, progress}, progress being the mean of the books'.
     */
    public int[] calculateSeriesDownloadStatus(Series series, int currentSeriesStatus) {
        ArrayList<Book> books = series.mBooks;
        if (books == null || books.isEmpty()) {
            return new int[]{currentSeriesStatus, series.dProgress};
        }
        int downloading = 0, waiting = 0, done = 0, stopped = 0, progress = 0;
        for (Book book : books) {
            switch (book.dStatus) {
                case 1: downloading++; break;
                case 4: waiting++; break;
                case 3: done++; break;
                case 2: stopped++; break;
                default: break;
            }
            progress += book.dStatus == 3 ? 100 : book.dProgress;
        }
        int status;
        if (downloading > 0) {
            status = 1;
        } else if (waiting > 0) {
            status = 4;
        } else if (done == books.size()) {
            status = 3;
        } else if (stopped > 0 || done > 0) {
            status = 2;
        } else {
            status = 0;
        }
        return new int[]{status, progress / books.size()};
    }

    /** Adds an item to the member's shelf, newest; an item already there keeps its row. Returns its row id. */
    public long addColl(int memberId, int itemId, int itemType) {
        String[] args = {String.valueOf(memberId), String.valueOf(itemId), String.valueOf(itemType)};
        Cursor c = db().rawQuery("SELECT rowid FROM book_shelf WHERE member_id = ? AND id = ? AND type = ?", args);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("member_id", memberId);
        cv.put("id", itemId);
        cv.put("type", itemType);
        cv.put("add_time", System.currentTimeMillis() / 1000);
        return db().insert("book_shelf", null, cv);
    }

    /** Removes an item from the member's shelf; returns the rows removed. */
    public int deleteColl(int memberId, int itemId, int itemType) {
        return db().delete("book_shelf", "member_id = ? AND id = ? AND type = ?",
                new String[]{String.valueOf(memberId), String.valueOf(itemId), String.valueOf(itemType)});
    }
}

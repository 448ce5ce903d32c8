package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes): the member's Alipay
 * orders (table alipay, pay_status 0 open, 2 paid, 3 waiting for confirmation) and purchases
 * (table buy_record).
 */
public class PayDAO {
    private static PayDAO instance;

    public static synchronized PayDAO getInstance() {
        if (instance == null) {
            instance = new PayDAO();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }

    // ---- alipay: the orders ----

    /** Keeps the server's new order as the member's open order (0) of the item, in place of an unpaid one. */
    public void insertOrUpdateAlipay(AlipayEntity ae) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("id", ae.id);
        v.put("type", ae.type);
        v.put("company_id", ae.companyId);
        v.put("company_identifier", ae.companyIdentifier);
        v.put("identifier", ae.identifier);
        v.put("member_id", ae.memberId);
        v.put("pay_status", 0);
        v.put("price", ae.price);
        v.put("order_no", ae.outTradeNo);
        v.put("time", ae.buyTime);
        v.put("name", ae.name);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            deleteAlipayOrderByMember(ae.id, ae.type, ae.memberId);
            if (db.insert("alipay", null, v) == -1) throw new SQLException("alipay insert failed");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Sets the pay status (3: waiting for confirmation) of the order. */
    public void updateAlipayOrder(AlipayEntity ae, int payStatus) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("pay_status", payStatus);
        db().update("alipay", v, "order_no = ? AND member_id = ?", args(ae.outTradeNo, ae.memberId));
    }

    /** Drops the member's orders of the item that are not paid. */
    public void deleteAlipayOrderByMember(int id, int type, int memberId) throws SQLException {
        db().delete("alipay", "id = ? AND type = ? AND member_id = ? AND pay_status != 2", args(id, type, memberId));
    }

    /** The member's order of the item was paid (2). */
    public void updateAlipayOrderSuccess(int type, int id, int memberId) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("pay_status", 2);
        db().update("alipay", v, "id = ? AND type = ? AND member_id = ?", args(id, type, memberId));
    }

    /** Drops every order of the item for the member: the server knows the purchase. */
    public void deleteAlipayOrder(int id, int type, int memberId) throws SQLException {
        db().delete("alipay", "id = ? AND type = ? AND member_id = ?", args(id, type, memberId));
    }

    /** The member's paid orders that the server has not acknowledged yet. */
    public ArrayList<AlipayEntity> getSuccessOrderList(int userId) throws SQLException {
        ArrayList<AlipayEntity> list = new ArrayList<>();
        Cursor c = db().query("alipay", null, "member_id = ? AND pay_status = 2", args(userId), null, null, "time");
        try {
            while (c.moveToNext()) {
                AlipayEntity ae = new AlipayEntity();
                ae.id = c.getInt(c.getColumnIndex("id"));
                ae.type = c.getInt(c.getColumnIndex("type"));
                ae.memberId = userId;
                ae.payed = 2;
                ae.companyId = c.getInt(c.getColumnIndex("company_id"));
                ae.companyIdentifier = c.getString(c.getColumnIndex("company_identifier"));
                ae.identifier = c.getString(c.getColumnIndex("identifier"));
                ae.price = c.getDouble(c.getColumnIndex("price"));
                ae.outTradeNo = c.getString(c.getColumnIndex("order_no"));
                ae.buyTime = c.getLong(c.getColumnIndex("time"));
                ae.name = c.getString(c.getColumnIndex("name"));
                list.add(ae);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Whether an order of the member was left open (0), paid but not yet known to the server (2) or waiting for confirmation (3). */
    public boolean hasErrorPayOrder(int memberId) throws SQLException {
        Cursor c = db().query("alipay", new String[]{"id"}, "member_id = ? AND pay_status IN (0, 2, 3)", args(memberId),
                null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * What this device knows of the member's payment of the item: 2 bought (a purchase, a paid
     * order, or for a book a bought series holding it: payedSeriesBookIdStr), else the order's
     * status (3 waiting, 0 open), else -1.
     */
    public int getItemPayStatus(int userId, int id, int type, String payedSeriesBookIdStr) throws SQLException {
        Cursor c = db().query("buy_record", new String[]{"id"}, "id = ? AND type = ? AND member_id = ?", args(id, type, userId),
                null, null, null, "1");
        try {
            if (c.moveToFirst()) return 2;
        } finally {
            c.close();
        }
        if (type == 1 && BookStoreAndSetDAO.splitIds(payedSeriesBookIdStr).contains(id)) return 2;

        int status = -1;
        c = db().query("alipay", new String[]{"pay_status"}, "id = ? AND type = ? AND member_id = ?", args(id, type, userId),
                null, null, null);
        try {
            while (c.moveToNext()) {
                int s = c.getInt(0);
                // paid before waiting before open
                if (s == 2 || (s == 3 && status != 2) || (s == 0 && status == -1)) status = s;
            }
        } finally {
            c.close();
        }
        return status;
    }

    // ---- buy_record: the purchases ----

    /** Keeps a purchase of the member (bought for the app's company). */
    public void insertOrUpdatePurchase(int type, int id, int memberId, int companyId, String companyIdentifier, String identifier,
                                       String name, long buyTime, double price, String author, String categoryName, String cover) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("type", type);
        v.put("company_id", companyId);
        v.put("company_identifier", companyIdentifier);
        v.put("identifier", identifier);
        v.put("member_id", memberId);
        v.put("price", price);
        v.put("time", buyTime);
        v.put("name", name);
        v.put("author", author);
        v.put("cover", cover);
        v.put("category_name", categoryName);
        v.put("buy_company_id", MyApplication.instance.appInfo.companyId);
        SQLiteDatabase db = db();
        String[] key = args(id, type, memberId);
        if (db.update("buy_record", v, "id = ? AND type = ? AND member_id = ?", key) == 0
                && db.insert("buy_record", null, v) == -1) {
            throw new SQLException("buy_record insert failed");
        }
    }

    /** The current member's purchases in this app's store, newest first. */
    public ArrayList<Purchase> getPurchaseInBookStore() throws SQLException {
        ArrayList<Purchase> list = new ArrayList<>();
        MyApplication app = MyApplication.instance;
        if (app.member == null) return list;
        Cursor c = db().query("buy_record", null, "member_id = ? AND buy_company_id = ?",
                args(app.member.id, app.appInfo.companyId), null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                Purchase p = new Purchase();
                p.id = c.getInt(c.getColumnIndex("id"));
                p.type = c.getInt(c.getColumnIndex("type"));
                p.companyId = c.getInt(c.getColumnIndex("company_id"));
                p.companyIdentifier = c.getString(c.getColumnIndex("company_identifier"));
                p.identifier = c.getString(c.getColumnIndex("identifier"));
                p.name = c.getString(c.getColumnIndex("name"));
                p.author = c.getString(c.getColumnIndex("author"));
                p.cover = c.getString(c.getColumnIndex("cover"));
                p.categoryName = c.getString(c.getColumnIndex("category_name"));
                p.price = c.getDouble(c.getColumnIndex("price"));
                p.time = c.getLong(c.getColumnIndex("time"));
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The stored book or series of each purchase (same order; paid, with the download state, which
     * the purchase takes too); one not stored yet is made from the purchase.
     */
    public ArrayList<Goods> getGoodsByPurchase(ArrayList<Purchase> purchases) throws SQLException {
        ArrayList<Goods> goods = new ArrayList<>();
        BookStoreAndSetDAO store = BookStoreAndSetDAO.getInstance();
        for (Purchase p : purchases) {
            if (p.type == 1) {
                Book book = store.getBookById(p.id);
                if (book == null) {
                    book = new Book(p.id, p.identifier, p.companyId, p.companyIdentifier, p.name, p.author, null, 3, p.cover,
                            p.price, p.price, null, 0, 2, 0, 0, 0, 0, 0, 0, 0);
                }
                book.payed = 2;
                int[] d = ViewerDAO.getInstance().getDownloadStatus(p.id);
                book.dStatus = d[0];
                book.dProgress = d[1];
                p.dStatus = d[0];
                goods.add(book);
            } else {
                Series series = store.getSeriesById(p.id, 2, true, null, false, -1);
                if (series.name == null) {
                    series.name = p.name;
                    series.cover = p.cover;
                }
                for (Book book : series.mBooks) {
                    int[] d = ViewerDAO.getInstance().getDownloadStatus(book.id);
                    book.dStatus = d[0];
                    book.dProgress = d[1];
                }
                int[] d = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, 0);
                series.dStatus = d[0];
                series.dProgress = d[1];
                p.dStatus = d[0];
                goods.add(series);
            }
        }
        return goods;
    }

    /** The ids of the books in the current member's bought series ("1,2,3"; empty when none). */
    public String getPayedSeriesBookIdStr() throws SQLException {
        StringBuilder sb = new StringBuilder();
        if (MyApplication.instance.member == null) return "";
        Cursor c = db().rawQuery("SELECT series_book_id FROM series WHERE series_id IN"
                        + " (SELECT id FROM buy_record WHERE type = 2 AND member_id = ?"
                        + " UNION SELECT id FROM alipay WHERE type = 2 AND pay_status = 2 AND member_id = ?)",
                args(MyApplication.instance.member.id, MyApplication.instance.member.id));
        try {
            while (c.moveToNext()) {
                String ids = c.getString(0);
                if (ids != null && !ids.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(ids);
                }
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }
}

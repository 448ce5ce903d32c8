package com.bravano.vvportal.database.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;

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
}

package com.bravano.vvportal.database.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
 */
public class BookStoreAndSetDAO {
    private static BookStoreAndSetDAO instance;

    public static synchronized BookStoreAndSetDAO getInstance() {
        if (instance == null) {
            instance = new BookStoreAndSetDAO();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }
}

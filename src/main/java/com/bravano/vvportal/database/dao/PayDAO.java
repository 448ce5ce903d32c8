package com.bravano.vvportal.database.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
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
}

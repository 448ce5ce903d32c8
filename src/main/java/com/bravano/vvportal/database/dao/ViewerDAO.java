package com.bravano.vvportal.database.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;

/**
 * Reads and writes of bookshelf.db (the tables that BookshelfHelper makes).
 */
public class ViewerDAO {
    private static ViewerDAO instance;

    public static synchronized ViewerDAO getInstance() {
        if (instance == null) {
            instance = new ViewerDAO();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseConnectionTool.getInstance().getDatabase();
    }
}

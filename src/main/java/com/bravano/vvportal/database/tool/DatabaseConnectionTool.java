package com.bravano.vvportal.database.tool;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.BookshelfHelper;

/**
 * Holds the one connection to bookshelf.db. Screens open it while they are visible; the DAOs take
 * it from getDatabase(), which opens it when no screen holds it.
 */
public class DatabaseConnectionTool {
    private static DatabaseConnectionTool instance;

    private final MyApplication app;
    private final BookshelfHelper helper;
    private int openCount;

    private DatabaseConnectionTool() {
        app = MyApplication.instance;
        helper = new BookshelfHelper(app);
    }

    /** The connection of the running application (a new one when the application was made anew). */
    public static synchronized DatabaseConnectionTool getInstance() {
        if (instance == null || instance.app != MyApplication.instance) {
            instance = new DatabaseConnectionTool();
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public void openDatabaseConnectionAsync() {
        synchronized (this) {
            openCount++;
        }
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                getDatabase();
            }
        });
    }

    /**
     * The connection is kept while any screen still holds it; SQLiteOpenHelper reopens it on the
     * next getDatabase() after the last screen lets it go.
     */
    public synchronized void closeDatabaseConnectionAsync() {
        if (openCount > 0) {
            openCount--;
        }
    }
}

package com.bravano.vvportal.database;

import android.content.ContentValues;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.sql.SQLException;

/**
 * Database writes that the screens start, run on MyApplication's executor (the *Async methods) or
 * on the caller's thread (the *Sync methods).
 */
public class DatabaseWorker {

    public static void addCollAsync(final int memberId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addCollSync(memberId, itemId, itemType, companyId, companyIdentifier, identifier);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Puts the item (type 1 book, 2 series) on the member's shelf and fetches it from the server
     * when it is not stored yet (update_not_exist_item_success follows). Returns the shelf row id,
     * -1 when the insert failed.
     */
    public static long addCollSync(int memberId, int itemId, int itemType, int companyId, String companyIdentifier, String identifier) throws SQLException {
        long row = BookshelfDAO.getInstance().addColl(memberId, itemId, itemType);
        DetailWorker.checkItemExistByItemId(itemId, itemType, companyId, companyIdentifier, identifier);
        return row;
    }

    public static void deleteCollAsync(final int memberId, final int itemId, final int itemType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookshelfDAO.getInstance().deleteColl(memberId, itemId, itemType);
                    BroadcastTool.sendBSRefresh();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /** Marks a message of the member read (message_read_status 2) on the executor. */
    public static void setMessageReadById(final int messageId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("message_read_status", Const.MSG_STATUS_READ);
                    DatabaseConnectionTool.getInstance().getDatabase().update("message", cv, "message_id = ? AND member_id = ?",
                            new String[]{String.valueOf(messageId), String.valueOf(memberId)});
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }
}

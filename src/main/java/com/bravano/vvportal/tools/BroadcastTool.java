package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.MyApplication;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app broadcasts over LocalBroadcastManager.
 */
public class BroadcastTool {
    private static final String KEY_DELAY_TARGET = "key_delay_target";
    private static final long DELAY_MS = 300;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Each intent put off, with the activities it waits for (each activity sends it once). */
    private static final Map<Intent, List<Activity>> delayed = new IdentityHashMap<>();

    private static LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(MyApplication.instance);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    /** null is ignored. */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            manager().unregisterReceiver(receiver);
        }
    }

    public static void sendLocalBroadcast(Intent intent) {
        manager().sendBroadcast(intent);
    }

    /**
     * Tells a receiver of act whether to skip the intent now (true). A gone activity skips it. While
     * act's state is saved (it cannot change its fragments) the intent waits, and once act can
     * take it a copy is sent that only act's receivers handle; receivers of other activities skip
     * that copy.
     */
    public static boolean sendLocalBroadcastDelay(final Activity act, final Intent intent) {
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            return true;
        }
        if (intent.hasExtra(KEY_DELAY_TARGET)
                && intent.getIntExtra(KEY_DELAY_TARGET, 0) != System.identityHashCode(act)) {
            return true;
        }
        if (!act.getFragmentManager().isStateSaved()) {
            return false;
        }
        synchronized (delayed) {
            List<Activity> waiting = delayed.get(intent);
            if (waiting == null) {
                waiting = new ArrayList<>();
                delayed.put(intent, waiting);
            }
            if (waiting.contains(act)) {
                return true;
            }
            waiting.add(act);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!act.isFinishing() && !act.isDestroyed() && act.getFragmentManager().isStateSaved()) {
                    handler.postDelayed(this, DELAY_MS);
                    return;
                }
                synchronized (delayed) {
                    List<Activity> waiting = delayed.get(intent);
                    waiting.remove(act);
                    if (waiting.isEmpty()) {
                        delayed.remove(intent);
                    }
                }
                if (!act.isFinishing() && !act.isDestroyed()) {
                    Intent again = new Intent(intent);
                    again.putExtra(KEY_DELAY_TARGET, System.identityHashCode(act));
                    sendLocalBroadcast(again);
                }
            }
        }, DELAY_MS);
        return true;
    }

    public static void sendQuitViewer() {
        sendLocalBroadcast(new Intent("quit_viewer"));
    }

    /** Closes the loading screen of bookId, or every one for -1, without opening the book. */
    public static void finishLoadingNotOpenBook(int bookId) {
        Intent intent = new Intent("action_stop_load_not_open_book");
        intent.putExtra("key_book_id", bookId);
        sendLocalBroadcast(intent);
    }

    public static void personalSwitchToPurchase() {
        sendLocalBroadcast(new Intent("personal_switch_to_purchase"));
    }

    /** Asks the bookshelf to reload. */
    public static void sendBSRefresh() {
        sendLocalBroadcast(new Intent("action_rec_refresh_data_to_bs"));
    }

    /** A book (type 1) or series (type 2) was updated in the database. */
    public static void updateItemSuccess(int type, int itemId) {
        Intent intent = new Intent("update_item_success");
        intent.putExtra("bundle_key_item_id", itemId);
        intent.putExtra("bundle_key_item_key", type);
        sendLocalBroadcast(intent);
    }

    public static void sendPayDuplicateBroadcast() {
        sendLocalBroadcast(new Intent("action_pay_duplicate"));
    }

    /**
     * A book (type 1) or series (type 2) was bought: the screens showing it and the purchases
     * list are told, and the viewer too while it is open.
     */
    public static void sendPaySuccessBroadcast(int id, int type) {
        Intent intent = new Intent(type == 1 ? "action_book_pay_success" : "action_series_pay_success");
        intent.putExtra("bundle_key_item_id", id);
        intent.putExtra("bundle_key_item_key", type);
        sendLocalBroadcast(intent);
        sendLocalBroadcast(new Intent("action_alipay_success_to_purchase"));
        if (MyApplication.instance.inViewer) {
            Intent viewer = new Intent("action_viewer_book_pay_success");
            viewer.putExtra("bundle_key_item_id", id);
            viewer.putExtra("bundle_key_item_key", type);
            sendLocalBroadcast(viewer);
        }
    }
}

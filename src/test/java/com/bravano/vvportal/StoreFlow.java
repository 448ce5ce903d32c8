/*
 * Builds the common starting point of the screen tests and offers helpers to drive it. The
 * constructor starts the StubServer, runs WelcomeActivity until it starts its next activity,
 * builds BookStoreActivity with that intent, and records the local broadcasts that follow. Static
 * helpers run the main looper, poll a condition, and count rows of the app database. Instance
 * helpers find the store's fragments by tag and click or type into their views. Callers stop the
 * server themselves, usually in @After.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper of the screen tests: the start, the store it opens, waits and row counts. */
public class StoreFlow {
    public final StubServer server;
    public final BookStoreActivity store;
    /** The local broadcasts seen, by action. */
    public final List<String> actions = new ArrayList<>();

    public StoreFlow() throws Exception {
        // The server must be up before start() runs, because the welcome screen's start-up
        // requests go to it.
        server = new StubServer().start();
        store = Robolectric.buildActivity(BookStoreActivity.class, start()).setup().get();
        // The receiver is registered after the store's setup, so only broadcasts sent from here on
        // are recorded in actions.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"action_login_success", "action_logout_success", "action_been_kick", "action_has_got_purchase"}) {
            filter.addAction(a);
        }
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        // Lets the work posted during setup run before the constructor returns.
        idle();
    }

    /** Runs WelcomeActivity, the start, and returns the intent it starts (null when it closes instead). */
    public static Intent start() throws Exception {
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent. getNextStartedActivity removes
        // the intent from the shadow's queue, so it has to be captured the first time it is seen.
        // Finishing without an intent leaves next[0] null.
        waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null || welcome.isFinishing());
        return next[0];
    }

    /** The count of the table's rows where the condition holds. */
    public static int rows(String table, String where) {
        // COUNT(*) always yields one row, so moveToFirst succeeds even when nothing matches and
        // the result is 0.
        Cursor c = DatabaseConnectionTool.getInstance().getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    public static void idle() {
        // Runs every message due now on the paused main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // 3000 rounds, each an idle plus a 20 ms sleep, give at least 60 s of wall time before the
        // AssertionError.
        for (int i = 0; i < 3000; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public Fragment frag(String tag) {
        // Runs committed but pending transactions, so a fragment added just before is found by its
        // tag.
        store.getFragmentManager().executePendingTransactions();
        return store.getFragmentManager().findFragmentByTag(tag);
    }

    public View view(String tag, int id) {
        return frag(tag).getView().findViewById(id);
    }

    public void click(String tag, int id) {
        // Zeroed before every click, so the value left by a previous click never applies to this
        // one.
        UITool.lastClickTime = 0;
        view(tag, id).performClick();
        idle();
    }

    public void type(String tag, int id, String text) {
        ((TextView) view(tag, id)).setText(text);
    }

    /** Opens the login page from the third-party chooser and logs in. */
    public void login(String account, String password) {
        // Skips the chooser when the login page is already open, for example on a second try after
        // a refused login.
        if (frag("frag_tag_login") == null) {
            store.thirdLogin();
            idle();
            click("frag_tag_third_login", R.id.btn_third_party_login_vvp);
        }
        type("frag_tag_login", R.id.et_login_account, account);
        type("frag_tag_login", R.id.et_login_password, password);
        click("frag_tag_login", R.id.btn_login_login);
    }

    /** A user of the server's data. */
    public JSONObject user(int id) throws Exception {
        // A linear search; returns null when no user has the id.
        org.json.JSONArray users = server.data.getJSONObject("account").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == id) return users.getJSONObject(i);
        }
        return null;
    }

    /** The code the server texted to phone. */
    public String code(String phone) throws Exception {
        // Throws JSONException when no code is stored for the phone.
        return server.data.getJSONObject("account").getJSONObject("codes").getJSONObject(phone).getString("code");
    }
}

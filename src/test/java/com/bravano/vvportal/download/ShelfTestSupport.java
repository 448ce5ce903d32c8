/*
 * Static helpers for the shelf, download and viewer tests: openStore clears the DownloadManager
 * singleton and builds the store from StoreFlow.start(), shelf finds the shelf fragment in the
 * store's pager, layout forces rows to bind, setWifi sets the active network's type, and
 * recordDownloads turns local broadcasts into strings kept in a list.
 */
package com.bravano.vvportal.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.StoreFlow;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.tools.BroadcastTool;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the shelf and download tests share: the store opened from the start, the network, the broadcasts. */
public class ShelfTestSupport {
    /** The store as the start opens it, for the guest the server hands out; the download queue is new. */
    public static BookStoreActivity openStore() throws Exception {
        // The private static instance field is nulled through reflection before the store is
        // built, so no queue from an earlier test carries over.
        Field f = DownloadManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Reported as mounted before the store is built, since the tests' downloads and logs are
        // kept under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, StoreFlow.start()).setup().get();
        // Runs the start's pending work before the store is handed out.
        StoreFlow.idle();
        return store;
    }

    public static BookshelfFragment shelf(BookStoreActivity store) {
        PrimaryPager pager = store.findViewById(R.id.pager_primary_fragment);
        // Position 2 of the pager's adapter is taken as the shelf fragment.
        return (BookshelfFragment) pager.getAdapter().instantiateItem(pager, 2);
    }

    /** Measures and lays out the list at 1080 x 1920, so its rows are bound. */
    public static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    public static void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of type Wi-Fi or mobile becomes the active one; the download tests
        // switch it to avoid or bring up the mobile-data prompt.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The download broadcasts (and more actions) from now on, as "action_download_xxx:bookId". */
    public static List<String> recordDownloads(String... more) {
        // Synchronized because the receiver appends to the list while the tests read it.
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"wait", "start", "update_progress", "stop", "error", "ok"}) {
            filter.addAction("action_download_" + a);
        }
        filter.addAction("action_net_connection_no_wifi");
        filter.addAction("action_stop_load_not_open_book");
        for (String a : more) {
            filter.addAction(a);
        }
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is key_download_id, else key_book_id, else 0: an ok for book 101 gives
                // "action_download_ok:101", and a broadcast with neither extra gives ":0", which
                // DownloadTest counts for the shelf loads.
                got.add(intent.getAction() + ":" + intent.getIntExtra("key_download_id", intent.getIntExtra("key_book_id", 0)));
            }
        }, filter);
        return got;
    }
}

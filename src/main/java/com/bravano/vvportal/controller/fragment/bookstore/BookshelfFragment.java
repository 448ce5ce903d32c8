/*
 * Shows the bookshelf grid by asking for its data with a local broadcast and filling the adapter
 * from the broadcast that answers. The receiver, registered in onCreate, passes download
 * broadcasts to the adapter and asks again on login, logout, item updates, payments and leaving
 * the viewer. The head background is a blurred cover kept in the activity's DataFragment, so it is
 * not loaded again while the same book leads the records. Item clicks, bottom buttons, deletes and
 * record clicks are passed on to the workers.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

/**
 * Page 2 of the store: the member's reading records (head) and bookshelf (books and series), with
 * their download state. A long press offers delete and download, log-in or buy.
 */
public class BookshelfFragment extends VVPBaseFragment implements OnBookshelfPageSelectedListener,
        BookshelfBodyHolder.OnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener {
    /**
     * Set in onAttach, where the page also registers itself as the activity's bookshelf page
     * listener.
     */
    private BookStoreActivity mActivity;
    private BookshelfAdapter adapter;
    private BookshelfReceiver mReceiver;
    // Cover the head's blurred background was made from.
    private String headBgUrl;

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
        mActivity.setOnBookshelfPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, before any view, so data arriving while the view is gone
        // still lands in it.
        adapter = new BookshelfAdapter(Const.BS_ITEM_LOCATION_BS, this, this);
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        RecyclerView rv = view.findViewById(R.id.rv_bookshelf);
        // Pads use 6 columns in landscape and 4 in portrait, phones use 3. The lookup lets the
        // adapter decide how many of these columns each position takes.
        final int spanCount = MyApplication.instance.isPad ? (DeviceInfoTool.screenIsLand() ? 6 : 4) : 3;
        GridLayoutManager manager = new GridLayoutManager(mActivity, spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position, spanCount);
            }
        });
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        // Each new view asks for data with update false; the answer comes back as
        // action_bs_return_data.
        getShelfData(false);
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Asks for shelf data by broadcast instead of reading it here; update is true wherever the
     * shown data may be stale.
     */
    private void getShelfData(boolean update) {
        Intent intent = new Intent("action_bs_get_data");
        intent.putExtra("key_bs_update_flag", update);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private void initReceiver() {
        mReceiver = new BookshelfReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_bs_return_data");
        for (String action : BookshelfAdapter.DOWNLOAD_ACTIONS) {
            filter.addAction(action);
        }
        // The shelf is read again when what it shows may have changed.
        filter.addAction("action_rec_refresh_data_to_bs");
        filter.addAction("action_login_success");
        filter.addAction("action_logout_success");
        filter.addAction("update_item_success");
        filter.addAction("update_not_exist_item_success");
        filter.addAction("action_book_pay_success");
        filter.addAction("action_series_pay_success");
        filter.addAction("quit_viewer");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the intent is not handled now.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            String action = intent.getAction();
            // Checked before the switch, since every download action is handled the same way by
            // the adapter.
            if (action.startsWith("action_download_")) {
                adapter.onDownloadBroadcast(intent);
                return;
            }
            switch (action) {
                case "action_bs_return_data":
                    // key_data_frag_data_2 carries the reading records and key_data_frag_data the
                    // shelf items; the records also choose the head background.
                    ArrayList<ReadRecord> records = (ArrayList<ReadRecord>) intent.getSerializableExtra("key_data_frag_data_2");
                    adapter.refreshData((ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data"), records);
                    setHeadBg(records);
                    break;
                default:
                    // Every other registered action asks for data again with update true.
                    getShelfData(true);
                    break;
            }
        }
    }

    /**
     * The head shows a blurred copy of the last read book's cover behind the records, kept in the
     * DataFragment while that book stays the last read.
     */
    private void setHeadBg(ArrayList<ReadRecord> records) {
        // No records clears the URL, the saved bitmap and the head, so a later record always loads
        // a fresh cover.
        if (records == null || records.isEmpty()) {
            headBgUrl = null;
            mActivity.getDataFragment().clearBookshelfBlurBitmap();
            adapter.setHeadBg(null);
            return;
        }
        // Only the first record is used.
        Book book = records.get(0).book;
        final String url = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, MyApplication.instance.isPad ? 2 : 1);
        Bitmap saved = mActivity.getDataFragment().getBookshelfBlurBitmap();
        // The saved bitmap is reused only when the URL matches the one it was made from. A match
        // with no saved bitmap downloads again.
        if (url.equals(headBgUrl) && saved != null) {
            adapter.setHeadBg(saved);
            return;
        }
        // Set before the request, so a newer call replaces it and an older response is dropped by
        // the check below.
        headBgUrl = url;
        MyApplication.instance.mRequestQueue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Drops responses for a cover that is no longer the head's, and responses arriving
                // after the fragment left its activity.
                if (url.equals(headBgUrl) && isAdded()) {
                    // Blurred with arguments 30 and 4 before saving, so the DataFragment holds the
                    // blurred copy.
                    Bitmap blur = ImageTool.doBlur(response, 30, 4);
                    mActivity.getDataFragment().saveBookshelfBlurBitmap(blur);
                    adapter.setHeadBg(blur);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            // A failed load leaves the head as it was.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));
    }

    @Override
    public void onBookshelfPageSelected(boolean openSeries, int seriesId, int seriesPayed) {
        // Each selection asks for fresh data. When openSeries is set, the dialog for the given
        // series and its payed value opens as well.
        getShelfData(true);
        if (openSeries) {
            mActivity.openSeriesDialog(seriesId, seriesPayed);
        }
    }

    @Override
    public void onBookshelfPageNotSelected() {
        // Leaving the page ends long-press mode, passing -1 as the position.
        if (adapter.getLongClickFlag()) {
            adapter.setLongClickFlag(false, -1);
        }
    }

    @Override
    public void onBSBookClick(View v, int sticker, ShelfItem shelfItem, boolean trialRead) {
        BookshelfWorker.openItem(mActivity, shelfItem, trialRead);
    }

    @Override
    public void onBSBottomClick(View v, int sticker, ShelfItem shelfItem, int bottomType) {
        BookshelfWorker.bottomClick(mActivity, shelfItem, bottomType);
        // The cell at sticker is redrawn after the worker handles the bottom click.
        adapter.notifyItemChanged(sticker);
    }

    @Override
    public void onBSDeleteClick(View v, int sticker, ShelfItem shelfItem) {
        // The database delete is started and the item leaves the adapter at once, without waiting
        // for new shelf data.
        DatabaseWorker.deleteCollAsync(MyApplication.instance.member.id, shelfItem.goods.id, shelfItem.type);
        adapter.removeItem(shelfItem);
    }

    @Override
    public void onRecordClick(int bookId, int pageNo, int dStatus, boolean shiDu, String bookName, int companyId, String companyIdentifier, String bookIdentifier) {
        // pageNo, dStatus and bookName are not passed on; the reader opens from the book ids and
        // shiDu.
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity, bookId, shiDu, false, companyId, companyIdentifier, bookIdentifier);
    }
}

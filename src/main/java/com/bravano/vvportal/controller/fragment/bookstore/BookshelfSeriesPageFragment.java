/*
 * Builds one page of a series' books as shelf cells in onCreate, reading each book's download
 * state from ViewerDAO before wrapping it in a ShelfItem. The page holds a slice of series.mBooks
 * of AdapterBookshelfSeries.pageSize() items. The adapter, made without a record listener, is
 * filled once; after that only download broadcasts change it. Clicks go to BookshelfWorker with
 * the host activity.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewpager.adapter.bookstore.AdapterBookshelfSeries;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

/**
 * One page of the series dialog: some of the series' books as shelf cells (location 1, no
 * delete), following their downloads.
 */
public class BookshelfSeriesPageFragment extends VVPBaseFragment implements BookshelfBodyHolder.OnBSItemClickListener {
    private BookshelfAdapter adapter;
    private SeriesPageReceiver mReceiver;

    public static BookshelfSeriesPageFragment newInstance(Series series, int page) {
        BookshelfSeriesPageFragment frag = new BookshelfSeriesPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("series", series);
        args.putInt("page", page);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Series series = (Series) getArguments().getSerializable("series");
        // Worked: with a page size of 6, page 2 starts at index 12 and takes indexes 12 to 17, or
        // fewer on the last page.
        int from = getArguments().getInt("page") * AdapterBookshelfSeries.pageSize();
        ArrayList<ShelfItem> items = new ArrayList<>();
        // Both bounds are checked, so a page past the end gets an empty list.
        for (int i = from; i < series.mBooks.size() && i < from + AdapterBookshelfSeries.pageSize(); i++) {
            Book book = series.mBooks.get(i);
            // A failed lookup is logged and the book keeps the dStatus and dProgress it came with,
            // so one bad row does not stop the page.
            try {
                // Index 0 of the result is read as the status and index 1 as the progress.
                int[] d = ViewerDAO.getInstance().getDownloadStatus(book.id);
                book.dStatus = d[0];
                book.dProgress = d[1];
            } catch (Exception e) {
                LogTool.error(e);
            }
            // Each book becomes a book-type item with 0 as its third argument.
            items.add(new ShelfItem(Const.ITEM_TYPE_BOOK, book, 0));
        }
        // Location BSS with a null head listener; refreshData gets null records since the page has
        // no head.
        adapter = new BookshelfAdapter(Const.BS_ITEM_LOCATION_BSS, this, null);
        adapter.refreshData(items, null);
        mReceiver = new SeriesPageReceiver();
        IntentFilter filter = new IntentFilter();
        // Only download actions are registered, so the receiver can hand every intent straight to
        // the adapter.
        for (String action : BookshelfAdapter.DOWNLOAD_ACTIONS) {
            filter.addAction(action);
        }
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_bookshelf_series_page, container, false);
        // Pads use 4 columns and phones 3, with no span lookup.
        rv.setLayoutManager(new GridLayoutManager(getActivity(), MyApplication.instance.isPad ? 4 : 3));
        rv.setAdapter(adapter);
        return rv;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    class SeriesPageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.onDownloadBroadcast(intent);
        }
    }

    @Override
    public void onBSBookClick(View v, int sticker, ShelfItem shelfItem, boolean trialRead) {
        // The cast needs the host to be a VVPBaseActivity.
        BookshelfWorker.openItem((VVPBaseActivity) getActivity(), shelfItem, trialRead);
    }

    @Override
    public void onBSBottomClick(View v, int sticker, ShelfItem shelfItem, int bottomType) {
        BookshelfWorker.bottomClick((VVPBaseActivity) getActivity(), shelfItem, bottomType);
        // The cell is redrawn after the bottom action, as on the main bookshelf.
        adapter.notifyItemChanged(sticker);
    }

    @Override
    public void onBSDeleteClick(View v, int sticker, ShelfItem shelfItem) {
        // Location 1 shows no delete button.
    }
}

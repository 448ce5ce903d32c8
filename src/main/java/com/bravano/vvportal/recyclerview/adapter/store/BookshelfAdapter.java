/*
 * Every method adds or subtracts headCount when it maps a list position to an index in items.
 * refreshData replaces items and records with copies and resets the long-press state. A download
 * broadcast enters at onDownloadBroadcast and becomes a status for updateDownload, which changes
 * the matching goods and notifies their rows. A progress tick carries the PROGRESS payload, which
 * the three-argument onBindViewHolder answers with checkProgress instead of a full bind.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf grid. At location 2 (the shelf page) row 0 is the head with the reading records
 * and the shelf items follow; at location 1 (a page of the series dialog) there are only items.
 * It keeps which cell shows its long-press buttons.
 */
public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnBSLongClickListener {
    private static final int VIEW_TYPE_HEAD = 0;
    private static final int VIEW_TYPE_BODY = 1;
    /** notifyItemChanged payload of a progress tick: only the cell's progress bar moves. */
    private static final Object PROGRESS = new Object();

    /**
     * Compared with Const.BS_ITEM_LOCATION_BS in headCount, so any other value gives a list with
     * no head; it is also passed to each body cell when the cell is bound.
     */
    private final int location;
    /**
     * new Handler() binds to the looper of the thread that builds the adapter; every body holder
     * gets this same handler.
     */
    private final Handler mHandler = new Handler();
    private final BookshelfBodyHolder.OnBSItemClickListener itemClickListener;
    private final BookshelfHeadHolder.OnRecordClickListener recordClickListener;
    /**
     * Copies filled by refreshData; removeItem shrinks items, and updateDownload changes the goods
     * inside them.
     */
    private final ArrayList<ShelfItem> items = new ArrayList<>();
    private final ArrayList<ReadRecord> records = new ArrayList<>();
    private Bitmap headBg;

    private boolean longClickFlag;
    /**
     * Treated as an adapter position by setLongClickFlag; -1 means none.
     */
    private int longClickSticker = -1;

    public BookshelfAdapter(int location, BookshelfBodyHolder.OnBSItemClickListener itemClickListener, BookshelfHeadHolder.OnRecordClickListener recordClickListener) {
        this.location = location;
        this.itemClickListener = itemClickListener;
        this.recordClickListener = recordClickListener;
    }

    private int headCount() {
        // Example: on the shelf page items index 0 sits at position 1; in the series dialog it
        // sits at position 0.
        return location == Const.BS_ITEM_LOCATION_BS ? 1 : 0;
    }

    public void refreshData(ArrayList<ShelfItem> shelf, ArrayList<ReadRecord> readRecords) {
        items.clear();
        records.clear();
        if (shelf != null) {
            items.addAll(shelf);
        }
        if (readRecords != null) {
            records.addAll(readRecords);
        }
        // Positions may now hold other items, so any long-press state is dropped along with the
        // old data.
        longClickFlag = false;
        longClickSticker = -1;
        notifyDataSetChanged();
    }

    public void removeItem(ShelfItem item) {
        // ShelfItem has no equals of its own, so only the same object instance is found; an absent
        // item changes nothing.
        int i = items.indexOf(item);
        if (i != -1) {
            items.remove(i);
            // Example: on the shelf page, removing items index 3 notifies position 4.
            notifyItemRemoved(i + headCount());
        }
    }

    public void setHeadBg(Bitmap bm) {
        headBg = bm;
        if (headCount() == 1) {
            notifyItemChanged(0);
        }
    }

    /**
     * A download event of a book (status as the download_* broadcasts: 0 wait, 1 start, 2
     * progress, 3 stop, 4 done, with the book's progress): the book's cell and the cells of the
     * series holding it are drawn again with the new state; a progress tick moves their bars only,
     * so that the buttons a long press showed stay.
     */
    public void updateDownload(int bookId, int status, int progress) {
        // No early exit: the same book may be a shelf item of its own and also sit inside one or
        // more series.
        for (int i = 0; i < items.size(); i++) {
            ShelfItem item = items.get(i);
            if (item.type == Const.ITEM_TYPE_BOOK) {
                if (item.goods.id == bookId) {
                    UITool.setBookStatusAndIsUpdate((Book) item.goods, status);
                    // FINISH forces 100, whatever progress was passed.
                    item.goods.dProgress = status == Const.SeriesBookDownStatus.FINISH ? 100 : progress;
                    notifyItemChanged(i + headCount(), status == Const.SeriesBookDownStatus.UPDATE_PROGRESS ? PROGRESS : null);
                }
            } else {
                Series series = (Series) item.goods;
                // mBooksIndex maps a book id to its index in mBooks; a series with no index is
                // skipped.
                if (series.mBooksIndex != null && series.mBooksIndex.containsKey(bookId)) {
                    series.mBooks.get(series.mBooksIndex.get(bookId)).dProgress = status == Const.SeriesBookDownStatus.FINISH ? 100 : progress;
                    // rst holds the series' new status at index 0 and its progress at index 1;
                    // when UITool gives null, the DAO works both out from the whole series.
                    int[] rst = UITool.getSeriesDownloadStatus(series, bookId, status, series.dStatus);
                    if (rst == null) {
                        rst = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, series.dStatus);
                    }
                    series.dStatus = rst[0];
                    series.dProgress = rst[1];
                    notifyItemChanged(i + headCount(), status == Const.SeriesBookDownStatus.UPDATE_PROGRESS ? PROGRESS : null);
                }
            }
        }
    }

    /** The download actions a shelf list follows. */
    public static final String[] DOWNLOAD_ACTIONS = {"action_download_wait", "action_download_start",
            "action_download_update_progress", "action_download_stop", "action_download_error", "action_download_ok"};

    /** A download broadcast (key_download_id, key_download_progress) as updateDownload takes it. */
    public void onDownloadBroadcast(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        int progress = intent.getIntExtra("key_download_progress", 0);
        // action_download_stop and action_download_error both reach the default branch and become
        // STOP; action_download_ok always passes 100.
        switch (intent.getAction()) {
            case "action_download_wait":
                updateDownload(bookId, Const.SeriesBookDownStatus.WAIT, progress);
                break;
            case "action_download_start":
                updateDownload(bookId, Const.SeriesBookDownStatus.START, progress);
                break;
            case "action_download_update_progress":
                updateDownload(bookId, Const.SeriesBookDownStatus.UPDATE_PROGRESS, progress);
                break;
            case "action_download_ok":
                updateDownload(bookId, Const.SeriesBookDownStatus.FINISH, 100);
                break;
            default:
                updateDownload(bookId, Const.SeriesBookDownStatus.STOP, progress);
                break;
        }
    }

    /** The grid's span of a row: the head takes the whole width. */
    public int getSpanSize(int position, int spanCount) {
        // Example with spanCount 3: the head at position 0 spans 3 columns and each shelf cell
        // spans 1.
        return getItemViewType(position) == VIEW_TYPE_HEAD ? spanCount : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headCount() ? VIEW_TYPE_HEAD : VIEW_TYPE_BODY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEAD) {
            // Holders get the adapter as their OnBSLongClickListener, so all cells read and write
            // the same long-press state.
            BookshelfHeadHolder holder = new BookshelfHeadHolder(inflater.inflate(R.layout.holder_bookshelf_head, parent, false), this);
            holder.setOnRecordClickListener(recordClickListener);
            return holder;
        }
        BookshelfBodyHolder holder = new BookshelfBodyHolder(inflater.inflate(R.layout.holder_bookshelf_body, parent, false), this, mHandler);
        holder.setOnBSItemClickListener(itemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookshelfHeadHolder) {
            BookshelfHeadHolder head = (BookshelfHeadHolder) holder;
            head.bindModel(records);
            // setBg is skipped when there are no records or no bitmap has been given.
            if (!records.isEmpty() && headBg != null) {
                head.setBg(headBg);
            }
        } else {
            ((BookshelfBodyHolder) holder).bindModel(items.get(position - headCount()), position, location);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads come only from updateDownload's progress ticks, which are always for shelf
        // cells, so the cast to the body holder holds; an empty list means a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ((BookshelfBodyHolder) holder).checkProgress(items.get(position - headCount()), holder.itemView.getResources());
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Body holders are told to cancel their pending runnable before the holder is reused.
        if (holder instanceof BookshelfBodyHolder) {
            ((BookshelfBodyHolder) holder).cancelRunnable();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // Example: five shelf items give 6 rows on the shelf page and 5 in the series dialog.
        return headCount() + items.size();
    }

    /**
     * Clearing the flag also draws the cell that showed the buttons again, which hides them.
     */
    @Override
    public void setLongClickFlag(boolean flag, int sticker) {
        // The old position is kept so the cell that showed the buttons can be redrawn; setting the
        // flag redraws nothing.
        int old = longClickSticker;
        longClickFlag = flag;
        longClickSticker = sticker;
        // The bound check skips a position past the end of the list, for example after items were
        // removed.
        if (!flag && old != -1 && old < getItemCount()) {
            notifyItemChanged(old);
        }
    }

    @Override
    public boolean getLongClickFlag() {
        return longClickFlag;
    }
}

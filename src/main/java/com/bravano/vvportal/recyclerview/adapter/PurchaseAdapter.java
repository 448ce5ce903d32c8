/*
 * Shows purchase records in a RecyclerView and keeps each row's download status in step with book
 * download events. purchases and goods are parallel lists that refreshData replaces together, and
 * an empty purchases list yields one placeholder row. Rows record their id-to-position mapping as
 * they are bound. The bookDownload methods use that mapping to update a book row directly, while
 * updateSeriesProgressWithStatus recomputes series rows on a background executor and reports
 * changed positions through the supplied Handler. refreshData clears both the data and the
 * position maps.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class PurchaseAdapter extends RecyclerView.Adapter {

    /**
     * 没有购买记录（空的购买记录列表占位Adapter）
     */
    public static final int VIEW_TYPE_NO_PURCHASE = 0;

    /**
     * 有购买记录
     */
    public static final int VIEW_TYPE_HAVE_PURCHASE = 1;

    private LayoutInflater mInflater;

    private PurchaseHolder.PurchaseClickListener mPurchaseClickListener;
    private NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener;

    /**
     * 做一个书ID和RecyclerView position的对应关系以便更新进度
     */
    private SparseArray<Integer> seriesPositionArray;
    /**
     * Same mapping for book ids. Both maps are filled only in onBindViewHolder, so an id whose row
     * has not yet been bound has no entry, and its lookups return -1.
     */
    private SparseArray<Integer> bookPositionArray;
    /**
     * Receives messages from the background series update. If it is null, series status still
     * changes, but no row refresh is requested.
     */
    private final Handler mHandler;

    private ArrayList<Purchase> purchases;
    private ArrayList<Goods> goods;
    private boolean hideCryFace;

    public PurchaseAdapter(Context context, Handler mHandler, PurchaseHolder.PurchaseClickListener purchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener) {
        mInflater = LayoutInflater.from(context);
        mPurchaseClickListener = purchaseClickListener;
        this.mNoPurchaseHeightListener = mNoPurchaseHeightListener;
        seriesPositionArray = new SparseArray<>();
        bookPositionArray = new SparseArray<>();
        this.mHandler = mHandler;
        purchases = new ArrayList<>();
        goods = new ArrayList<>();
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_TYPE_HAVE_PURCHASE) {
            View view = mInflater.inflate(R.layout.holder_purchase, parent, false);
            vh = new PurchaseHolder(view);
            ((PurchaseHolder) vh).setOnPurchaseAddCollClickListener(mPurchaseClickListener);
        }else {
            View view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, mNoPurchaseHeightListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PurchaseHolder) {
            // Records this id's position before binding so that later download events can find the
            // row. Rebinding the same id overwrites the earlier entry.
            Purchase p = purchases.get(position);
            if (p.type == Const.ITEM_TYPE_BOOK) {
                bookPositionArray.put(p.id, position);
            } else {
                seriesPositionArray.put(p.id, position);
            }
            ((PurchaseHolder) holder).bindModel(p, position);

        }else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(VIEW_TYPE_NO_PURCHASE, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int vt;
        if (purchases.size() == 0) {
            vt = VIEW_TYPE_NO_PURCHASE;
        } else {
            vt = VIEW_TYPE_HAVE_PURCHASE;
        }
        return vt;
    }

    @Override
    public int getItemCount() {
        int c = purchases.size();
        if (c == 0) {
            c = 1;
        }
        return c;
    }

    public void refreshData(ArrayList<Purchase> ps, ArrayList<Goods> gs) {
        hideCryFace = false;
        purchases.clear();
        goods.clear();
        bookPositionArray.clear();
        seriesPositionArray.clear();
        // Both lists must be non-empty for either to be kept. If either is null or empty, the
        // adapter stays empty and the placeholder is bound with hideCryFace false.
        if (ps != null && !ps.isEmpty() && gs != null && !gs.isEmpty()) {
            hideCryFace = true;
            purchases.addAll(ps);
            goods.addAll(gs);
        }
        notifyDataSetChanged();
    }

    public void bookDownloadStart(int bookId) {
        // The series recomputation is queued on the executor and may finish after the book row
        // below has been updated. It runs even when this book has no row of its own.
        updateSeriesProgressWithStatus(bookId, Const.SeriesBookDownStatus.START);
        int pos = getPos(Const.ITEM_TYPE_BOOK, bookId);
        if (pos != -1) {
            Purchase p = purchases.get(pos);
            // dStatus becomes 1 here, 2 on stop and 3 on finish. A book without a recorded
            // position is skipped without notice.
            p.dStatus = 1;
            notifyItemChanged(pos);
        }
    }

    public void bookDownloadOK(int bookId) {
        updateSeriesProgressWithStatus(bookId, Const.SeriesBookDownStatus.FINISH);
        int pos = getPos(Const.ITEM_TYPE_BOOK, bookId);
        if (pos != -1) {
            Purchase p = purchases.get(pos);
            p.dStatus = 3;
            notifyItemChanged(pos);
        }
    }

    public void bookDownloadStop(int bookId) {
        updateSeriesProgressWithStatus(bookId, Const.SeriesBookDownStatus.STOP);
        int pos = getPos(Const.ITEM_TYPE_BOOK, bookId);
        if (pos != -1) {
            Purchase p = purchases.get(pos);
            p.dStatus = 2;
            notifyItemChanged(pos);
        }
    }

    /**
     * Any type other than ITEM_TYPE_BOOK is looked up in the series map.
     */
    private int getPos(int type, int bookId) {
        int pos;
        if (type == Const.ITEM_TYPE_BOOK) {
            pos = getBookPositionById(bookId);
        } else {
            pos = getSeriesPositionById(bookId);
        }
        return pos;
    }

    public int getBookPositionById(int id) {
        int r = -1;
        Integer p = bookPositionArray.get(id);
        if (p != null) {
            r = p;
        }
        return r;
    }

    public int getSeriesPositionById(int id) {
        int r = -1;
        Integer p = seriesPositionArray.get(id);
        if (p != null) {
            r = p;
        }
        return r;
    }

    public void updateSeriesProgressWithStatus(final int bookId, final int status) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads purchases and goods from the worker thread. goods must be
                    // index-aligned with purchases, because the series row at i is taken as
                    // goods.get(i) and cast to Series.
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase p = purchases.get(i);
                        if (p.type == Const.ITEM_TYPE_SERIES) {
                            Series s = (Series) goods.get(i);
                            // A plain substring test of the book id's decimal text against
                            // bookIdStr decides whether this series is affected.
                            if (s.bookIdStr.contains(String.valueOf(bookId))) {
                                // A null result leaves the row unchanged; otherwise rst[0] is the
                                // new dStatus.
                                int[] rst = UITool.getSeriesDownloadStatus(s, bookId, status, p.dStatus);
                                if (rst != null) {
                                    int oldStatus = p.dStatus;
                                    p.dStatus = rst[0];

                                    int pos = getSeriesPositionById(p.id);
                                    // Only an actual status change on a row with a known position
                                    // produces a Handler message, with what 0 and the boxed
                                    // position as obj. The UI refresh happens wherever that
                                    // Handler processes it.
                                    if (pos != -1 && oldStatus != rst[0]) {
                                        if (mHandler != null) {
                                            Message message = mHandler.obtainMessage(0, pos);
                                            mHandler.sendMessage(message);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    // Any exception, including a failed cast or an index error, is logged and ends
                    // this pass without reaching the caller.
                    LogTool.error(e);
                }
            }
        });
    }
}

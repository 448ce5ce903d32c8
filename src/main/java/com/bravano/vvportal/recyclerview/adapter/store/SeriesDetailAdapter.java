/*
 * Shows one SeriesDetail as a header row followed by one row per book in mSeries.series.mBooks.
 * Position 0 is always the head type and each later position is a book row whose index is the
 * position minus one, so getItemCount, getItemViewType and onBindViewHolder all rely on that
 * one-row offset. refreshData swaps in a new SeriesDetail and redraws everything.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;

public class SeriesDetailAdapter extends RecyclerView.Adapter {

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    private final LayoutInflater inflater;
    private SeriesDetail mSeries;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    public SeriesDetailAdapter(Context context, SeriesDetail series, OnOpenBookDetailListener onOpenBookDetailListener, SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener) {
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnSeriesDetailBtnClickListener = mOnSeriesDetailBtnClickListener;

        mSeries = series;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;

        // The head row gets the series button listener; any other type gets the book layout and
        // the book-detail listener.
        if (viewType == TYPE_HEAD) {
            view = inflater.inflate(R.layout.holder_series_detail_header, parent, false);
            vh = new SeriesDetailHeadHolder(view);
            ((SeriesDetailHeadHolder) vh).setOnSeriesDetailBtnClickListener(mOnSeriesDetailBtnClickListener);
        } else {
            view = inflater.inflate(R.layout.holder_more_book, parent, false);
            vh = new MoreBookHolder(view, true);
            ((MoreBookHolder) vh).setOnItemClickListener(mOnOpenBookDetailListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows read index position - 1 to skip the header: with three books, position 3 binds
        // mBooks.get(2).
        if (holder instanceof SeriesDetailHeadHolder)
            ((SeriesDetailHeadHolder) holder).bindModel(mSeries);
        else if (holder instanceof MoreBookHolder) {
            ((MoreBookHolder) holder).bindModel(position, mSeries.series.mBooks.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // With no series yet there are no rows at all, not even the header.
        if (mSeries == null)
            return 0;

        int bookSize = mSeries.series.mBooks.size();
        // A series without books still shows its header as the single row; otherwise the header is
        // added, so 5 books give 6 rows.
        if (bookSize == 0)
            return 1;

        return bookSize + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD:TYPE_BODY;
    }

    public void refreshData(SeriesDetail series) {
        // A null series is ignored and the previous series stays on screen.
        if (series != null) {
            mSeries = series;
            notifyDataSetChanged();
        }
    }
}

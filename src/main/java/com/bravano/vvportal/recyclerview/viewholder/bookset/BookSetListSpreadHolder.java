/*
 * Shows one book-set channel as an expanded grid: all books of the chosen series in a RecyclerView
 * with spanCount columns, under a title bar and an optional row of series switch buttons. The
 * constructor builds the grid and its BookSetListBookAdapter once. bindModel picks the series by
 * index and loads its books. Each switch reloads the books, resizes the grid, and tells
 * BookSetChannelPageChangeListener the new series index and holder position. Unlike the paged
 * holder, no page state is kept, and after a switch the home adapter, when one is given, is
 * refreshed as a whole.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.customview.ListSwitchButton;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetListBookAdapter;
import com.bravano.vvportal.recyclerview.adapter.store.HomePageAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class BookSetListSpreadHolder extends RecyclerView.ViewHolder implements ListSwitchButton.OnListSwitchButtonClickListener {

    private ChannelNameTitleBar cntb;
    private ListSwitchButton lsb;
    private RecyclerView rvSpread;

    //* interface
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    //* parameter
    private ArrayList<Series> mSeries;
    private final Activity activity;
    private final boolean singleSeries;
    private final boolean isBig;
    private int spanCount;
    /**
     * May be null; when present it gets a full refresh after every series switch.
     */
    private final HomePageAdapter homePageAdapter;
    private BookSetListBookAdapter adapterSpread;
    /**
     * Adapter position captured in bindModel and passed back with each switch.
     */
    private int holderPosition;
    private final int listItemHeight;
    private final int rvMarginB;
    private final float ivWidth;
    private final float ivHeight;

    /**
     * size holds the cover width at index 0 and the height at index 1, both handed to the book
     * adapter.
     */
    public BookSetListSpreadHolder(HomePageAdapter homePageAdapter,
                                   View itemView, Activity activity, boolean singleSeries, boolean screenIsLand,
                                   boolean isBig, int spanCount,
                                   BookSetChannelPageChangeListener channelPageSelectedListener,
                                   BookSetChannelClickListener channelClickListener,
                                   int listItemHeight, float[] size, int rvMarginB) {
        super(itemView);
        this.homePageAdapter = homePageAdapter;
        this.activity = activity;
        this.singleSeries = singleSeries;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.isBig = isBig;
        this.spanCount = spanCount;

        this.listItemHeight = listItemHeight;
        this.rvMarginB = rvMarginB;
        this.ivWidth = size[0];
        this.ivHeight = size[1];

        getViews(itemView);
        setViews();
    }

    private void setViews() {
        // spanCount sets the column count here and is also passed to the adapter and to every
        // resize call.
        GridLayoutManager glManager = new GridLayoutManager(activity, spanCount);

        // Content changes do not trigger a relayout of the grid's own size; after each load
        // UITool.resizeRVSpread is called with the book count, spanCount and listItemHeight.
        rvSpread.setHasFixedSize(true);
        rvSpread.setLayoutManager(glManager);
        // Created with no data; bindModel and onSwitchBtnClick fill it.
        adapterSpread = new BookSetListBookAdapter(activity, isBig, false, null, channelClickListener, spanCount, ivWidth, ivHeight);
        rvSpread.setAdapter(adapterSpread);

        // A single-series channel hides the switch row and clears it; otherwise this holder
        // receives switch clicks.
        if (singleSeries) {
            lsb.setVisibility(View.GONE);
            lsb.clearButtons();
        } else {
            lsb.setVisibility(View.VISIBLE);
            lsb.setOnListSWitchButtonClickListener(this);
        }

        //adjust bottom margin
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rvSpread.getLayoutParams();
        // The cast requires margin layout params from the parent; only the bottom margin is
        // changed here.
        lp.bottomMargin = rvMarginB;
        rvSpread.setLayoutParams(lp);
    }

    private void getViews(View itemView) {
        rvSpread = itemView.findViewById(R.id.rv_list_spread);
        lsb = itemView.findViewById(R.id.lsb_list_spread);
        cntb = itemView.findViewById(R.id.cntb_list_spread);
    }

    /**
     * listChildPagerPosition is the series index to show; with four series and index 3 the last
     * series' books fill the grid, while singleSeries or a one-item list always uses index 0.
     */
    public void bindModel(int position, Channel channel, int listChildPagerPosition) {
        //* holder position
        holderPosition = position;

        UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb);

        mSeries = channel.seriesList;

        Series series;

        // Taking the first series means seriesList must not be empty.
        if (singleSeries) {
            series = mSeries.get(0);
        } else {
            if (mSeries.size() == 1) {
                series = mSeries.get(0);
            } else {
                series = mSeries.get(listChildPagerPosition);
            }

            lsb.refreshButtons(mSeries, listChildPagerPosition);
        }

        adapterSpread.refreshData(series.mBooks);
        UITool.resizeRVSpread(series.mBooks.size(), rvSpread, spanCount, listItemHeight);
    }

    @Override
    public void onSwitchBtnClick(int position) {
        // mSeries is the list from the last bindModel, and position must be a valid index into it.
        ArrayList<Book> books = mSeries.get(position).mBooks;
        adapterSpread.refreshData(books);
        UITool.resizeRVSpread(books.size(), rvSpread, spanCount, listItemHeight);

        channelPageSelectedListener.onPageSelected(position, holderPosition);

        //刷新主页列表
        if (homePageAdapter != null) {
            // This follows the listener call, so any state the listener records is in place before
            // the home list rebinds its rows.
            homePageAdapter.notifyDataSetChanged();
        }
    }
}

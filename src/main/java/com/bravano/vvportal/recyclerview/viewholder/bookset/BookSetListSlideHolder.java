/*
 * Shows one book-set channel as a paged grid of books, with a title bar, an optional row of series
 * switch buttons, a ViewPager and a circle indicator. The constructor finds the views and wires
 * one AdapterListSlidePager to the pager. bindModel then picks a series from the channel by index
 * and feeds that series' books to the pager. The saved pager page for each series lives in a
 * SparseIntArray owned by the caller, and the pager is restored from it whenever books exist. Page
 * changes are reported through ListSlideViewPagerListener with the holder position and series
 * index, and series switches through BookSetChannelPageChangeListener.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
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
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.bookset.AdapterListSlidePager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BookSetListSlideHolder extends RecyclerView.ViewHolder
        implements ListSwitchButton.OnListSwitchButtonClickListener, ViewPager.OnPageChangeListener {

    private ChannelNameTitleBar cntb;
    private ListSwitchButton lsb;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private View rlIndicator;
    //* parameter
    private ArrayList<Series> mSeries;
    private final Activity activity;
    private final boolean singleSeries;
    private final boolean screenIsLand;
    private final boolean isBig;
    private int spanCount;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    private final ListSlideViewPagerListener listSlideViewPagerListener;
    private int holderPosition;
    private final int listItemHeight;
    private final int vpMarginB;
    private final float ivWidth;
    private final float ivHeight;

    /**
     * Keyed by series index, holding the pager page to restore for that series; it comes from
     * bindModel and is not copied, so bindModel must run before any series switch reads it.
     */
    private SparseIntArray viewPagerPositionArray;
    private AdapterListSlidePager adapter;
    /**
     * Set by bindModel and onSwitchBtnClick. It is passed back with every pager page change so the
     * owner knows which series the page belongs to.
     */
    private int pagePosition;

    /**
     * size needs at least two entries, the cover width at index 0 and the height at index 1, both
     * passed to the pager adapter; views are looked up first because setViews configures them.
     */
    public BookSetListSlideHolder(View itemView,
                                  Activity activity, boolean singleSeries, boolean screenIsLand,
                                  boolean isBig, int spanCount,
                                  BookSetChannelPageChangeListener channelPageSelectedListener,
                                  BookSetChannelClickListener channelClickListener,
                                  ListSlideViewPagerListener listSlideViewPagerListener,
                                  int listItemHeight, float[] size, int vpMarginB) {
        super(itemView);

        this.singleSeries = singleSeries;
        this.screenIsLand = screenIsLand;
        this.isBig = isBig;
        this.spanCount = spanCount;
        this.activity = activity;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.listSlideViewPagerListener = listSlideViewPagerListener;

        this.listItemHeight = listItemHeight;
        this.vpMarginB = vpMarginB;
        this.ivWidth = size[0];
        this.ivHeight = size[1];

        getViews(itemView);
        setViews();
    }

    private void setViews() {
        // Starts with no data; books arrive later through refreshChildPager.
        adapter = new AdapterListSlidePager(activity, isBig, spanCount, null, channelClickListener, ivWidth, ivHeight);

        // The holder listens to its own pager so onPageSelected can forward page changes to the
        // owner.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);

        // CirclePageIndicator needs the pager to already have an adapter, so this must follow
        // setAdapter.
        indicator.setViewPager(viewPager);

        // A single-series channel hides the switch row and drops its buttons; otherwise this
        // holder receives switch clicks.
        if (singleSeries) {
            lsb.setVisibility(View.GONE);
            lsb.clearButtons();
        } else {
            lsb.setVisibility(View.VISIBLE);
            lsb.setOnListSWitchButtonClickListener(this);
        }

        //adjust height
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        // The cast requires the parent to give margin layout params; every page gets the same
        // fixed height, listItemHeight, whatever the book count.
        lp.bottomMargin = vpMarginB;
        lp.height = listItemHeight;
        viewPager.setLayoutParams(lp);
    }

    private void getViews(View itemView) {
        cntb = itemView.findViewById(R.id.cntb_list_slide);
        lsb = itemView.findViewById(R.id.lsb_list_slide);
        viewPager = itemView.findViewById(R.id.vp_list_slide);
        indicator = itemView.findViewById(R.id.indicator_book_set);
        rlIndicator = itemView.findViewById(R.id.rl_indicator_book_set);
    }

    /**
     * pagePosition is the series index and also the key into viewPagerPositionArray; with three
     * series and pagePosition 2, the third series is shown and the pager page saved under key 2 is
     * restored.
     */
    public void bindModel(int position, Channel channel, int pagePosition, SparseIntArray viewPagerPositionArray) {
        holderPosition = position;
        this.pagePosition = pagePosition;

        this.viewPagerPositionArray = viewPagerPositionArray;

        UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb);

        mSeries = channel.seriesList;

        Series series;

        // singleSeries always takes the first series, so seriesList must not be empty.
        if (singleSeries) {
            series = mSeries.get(0);
        } else {
            // A one-item list ignores pagePosition, so a stored index above 0 cannot go out of
            // bounds; the button row is still refreshed.
            if (mSeries.size() == 1) {
                series = mSeries.get(0);
            } else {
                series = mSeries.get(pagePosition);
            }

            lsb.refreshButtons(mSeries, pagePosition);

        }

        ArrayList<Book> books = series.mBooks;

        refreshChildPager(pagePosition, books);
    }

    /**
     * The adapter gets the new books before setCurrentItem runs, so the saved page is applied
     * against the new page count, which ViewPager clamps to.
     */
    private void refreshChildPager(int position, ArrayList<Book> books) {
        adapter.refreshData(books);
        setViewPagerPosition(position, viewPagerPositionArray, books);

        UITool.setIndicatorVisible(books, rlIndicator, spanCount);
    }

    private void setViewPagerPosition(int pagePosition, SparseIntArray viewPagerPositionArray, ArrayList<Book> books) {
        // A null or empty book list leaves the pager page untouched; a series with no saved entry
        // gets 0 from the SparseIntArray, the first page.
        if (null == books || books.isEmpty()) {
        } else {
            int bigListSlideViewPagerPosition = viewPagerPositionArray.get(pagePosition);
            viewPager.setCurrentItem(bigListSlideViewPagerPosition);
        }
    }

    //* switch btn click listener
    @Override
    public void onSwitchBtnClick(int position) {
        // pagePosition is updated before the pager reloads, so any onPageSelected fired by the
        // restore reports the new series index.
        this.pagePosition = position;

        ArrayList<Book> books = mSeries.get(position).mBooks;

        refreshChildPager(position, books);

        channelPageSelectedListener.onPageSelected(position, holderPosition);
    }

    //* view pager listener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fires for swipes and for setCurrentItem calls that change the page, including the
        // restore in setViewPagerPosition.
        listSlideViewPagerListener.onBigListSlideViewPagerPageChange(position, holderPosition, pagePosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //* interface
    public interface ListSlideViewPagerListener {
        /**
         * Receives the selected pager page, this holder's list position and the index of the
         * series shown.
         */
        void onBigListSlideViewPagerPageChange(int childPictureViewPagerPosition, int parentListPosition, int pagePosition);
    }
}

/*
 * Builds a RecyclerView row that pages through the books of a channel's first series as large
 * covers, with a circle indicator and a title bar. The caller passes the sizes in: cover width and
 * height go to the adapter, and the pager height goes onto its layout. In single-book mode the
 * constructor hides the title bar and indicator once and bindModel shows only the first book,
 * never making those views visible again. The holder is its own page listener and reports each
 * selected page with the row index saved by the last bindModel.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.bookset.AdapterBigCover;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigCoverHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private View rlIndicator;
    private ChannelNameTitleBar cntb;


    private AdapterBigCover adapter;
    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    private final Activity activity;
    private final boolean isSingleBook;
    private int holderPosition;
    private float ivRealHeight;
    private float ivRealWidth;
    private float vpRealHeight;

    public BigCoverHolder(View itemView, Activity activity, boolean isSingleBook, BookSetChannelPageChangeListener pageSelectedListener, BookSetChannelClickListener channelClickListener, float ivRealHeight, float ivRealWidth, float vpRealHeight) {
        super(itemView);

        this.activity = activity;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.isSingleBook = isSingleBook;
        this.ivRealHeight = ivRealHeight;
        this.ivRealWidth = ivRealWidth;
        this.vpRealHeight = vpRealHeight;

        getViews(itemView);
        setViews();
    }

    private void setViews() {
        // The adapter is created without books; bindModel fills it.
        adapter = new AdapterBigCover(activity, ivRealWidth, ivRealHeight, null, channelClickListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        // The pager height comes from vpRealHeight, truncated to whole pixels.
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.height = (int) vpRealHeight;
        viewPager.setLayoutParams(lp);

        // Single-book rows hide their chrome here, once, rather than on every bind.
        if (isSingleBook)
            checkSingleBook();
    }

    private void getViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_book_set_big_cover);
        indicator = itemView.findViewById(R.id.indicator_book_set);
        cntb = itemView.findViewById(R.id.cntb_big_cover);
        rlIndicator = itemView.findViewById(R.id.rl_indicator_book_set);
    }

    public void bindModel(int position, Channel channel, int pagerPosition) {
        this.holderPosition = position;
        // With no series, or a first series without books, nothing is refreshed and the pager
        // keeps the data it showed before.
        if (!channel.seriesList.isEmpty()) {
            Series s = channel.seriesList.get(0);

            if (!s.mBooks.isEmpty()) {
                ArrayList<Book> books;

                // Single-book mode builds a new one-item list, so the series' own book list stays
                // as it is.
                if (isSingleBook) {
                    books = new ArrayList<>();
                    books.add(s.mBooks.get(0));
                } else
                    books = s.mBooks;

                adapter.refreshData(books);
                // Runs after refreshData, so the saved page index refers to the new books.
                viewPager.setCurrentItem(pagerPosition);

                // Skipped in single-book mode because checkSingleBook already hid the title bar
                // and indicator.
                if (!isSingleBook) {
                    UITool.setBookSetChannelNameVisible(channel.showInClient , channel.name, cntb);
                    UITool.setIndicatorVisible(books, rlIndicator, 1);
                }
            }
        }
    }

    private void checkSingleBook() {
        cntb.setVisibility(View.GONE);
        rlIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Uses the index from the latest bindModel, so the caller can store this page for the
        // right row.
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}

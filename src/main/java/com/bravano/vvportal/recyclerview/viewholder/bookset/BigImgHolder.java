/*
 * Builds a RecyclerView row that pages through every book of a channel's first series as large
 * images, with a circle indicator and a title bar. The constructor finds the views and wires an
 * empty adapter, with the holder itself as page listener. bindModel loads the books, restores the
 * saved page and toggles the title bar and indicator. Each selected page is reported to the caller
 * with the row index saved by the latest bindModel.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.bookset.AdapterBigImg;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigImgHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private View rlIndicator;
    private ChannelNameTitleBar cntb;

    private AdapterBigImg adapter;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    private final Activity activity;
    private int holderPosition;

    public BigImgHolder(View itemView, Activity activity, BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.activity = activity;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;

        getViews(itemView);
        setViews();
    }

    private void setViews() {
        // The adapter starts without books; bindModel fills it.
        adapter = new AdapterBigImg(activity, null, channelClickListener);
        viewPager.setAdapter(adapter);
        // The indicator is attached only after the pager has its adapter, so it follows that
        // adapter's pages.
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    private void getViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_big_img);
        indicator = itemView.findViewById(R.id.indicator_book_set);
        cntb = itemView.findViewById(R.id.cntb_big_img);
        rlIndicator = itemView.findViewById(R.id.rl_indicator_book_set);
    }

    public void bindModel(int position, Channel channel, int pagerPosition) {
        // Stored before setCurrentItem, so the page callback reports the new row.
        this.holderPosition = position;
        UITool.setBookSetChannelNameVisible(channel.showInClient , channel.name, cntb);
        Series s = channel.seriesList.get(0);
        ArrayList<Book> books =  s.mBooks;

        // Refreshed before setCurrentItem, so the saved page index refers to this channel's books.
        adapter.refreshData(books);
        viewPager.setCurrentItem(pagerPosition);

        // The indicator is toggled against the same list the adapter shows.
        UITool.setIndicatorVisible(books, rlIndicator, 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        channelPageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}

/*
 * Builds one RecyclerView row that shows a channel's series as a looping banner pager with a dot
 * indicator and a title bar. The constructor fixes the pager height from the screen size, then
 * finds the views and wires the adapter, the scroll interpolator and the page listener once per
 * holder. bindModel loads each channel into that adapter, restores the saved pager position and
 * syncs the dots. Page selections flow back through the inner listener to the dots and to the
 * caller, tagged with this row's index. startGallery and stopGallery let the owner start and stop
 * the pager's gallery mode.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerIndicator;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPagerAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;

public class BigBannerHolder extends RecyclerView.ViewHolder {

    private BigBannerViewPagerAdapter adapter;
    private BigBannerViewPager bigBannerViewPager;
    private BigBannerIndicator bigBannerIndicator;
    private ChannelNameTitleBar cntb;
    private final Context context;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    private final boolean screenIsLand;
    /**
     * Pager height in pixels, computed once in the constructor before setViews applies it through
     * setPagerHeight.
     */
    private float ivHeight;
    /**
     * Row index from the latest bindModel, reported with every page change so the caller can tell
     * which row's pager moved.
     */
    private int holderPosition;

    public BigBannerHolder(View itemView, Context context, BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener, boolean screenIsLand) {
        super(itemView);
        this.screenIsLand = screenIsLand;
        this.context = context;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;

        // Book-set apps in landscape divide the long side, minus the margin on both ends, by
        // 3.077; with a 2048 px side and a 40 px margin that gives (2048 - 80) / 3.077 ≈ 640 px.
        if (MyApplication.instance.appInfo.appType == Const.APP_TYPE_BOOK_SET && screenIsLand) {
            ivHeight = (MyApplication.instance.windowLongPixels - (context.getResources().getDimension(R.dimen.iv_big_banner_margin_pad_land) * 2)) / 3.077F;
        } else {
            // Pads divide the side that runs across the current orientation by 3.077, while phones
            // divide the short side by 2.077, so a 1080 px phone gets about 520 px.
            if (MyApplication.instance.isPad) {
                if (screenIsLand)
                    ivHeight = MyApplication.instance.windowLongPixels / 3.077F;
                else
                    ivHeight = MyApplication.instance.windowShortPixels / 3.077F;
            } else {
                ivHeight = MyApplication.instance.windowShortPixels / 2.077F;
            }
        }

        // getViews must run first because setViews uses the found views, and ivHeight must already
        // be set because setViews ends by applying it.
        getViews(itemView);
        setViews();

    }

    private void setViews() {
        UITool.initBigBannerScroll(new BannerLargeInterpolator(), bigBannerViewPager, 600);

        // The adapter starts without data; each bindModel supplies it.
        adapter = new BigBannerViewPagerAdapter(context, channelClickListener, screenIsLand);
        bigBannerViewPager.setAdapter(adapter);
        // The same adapter is given to the pager twice, once as its standard adapter and once
        // through the pager's own setter.
        bigBannerViewPager.setMyViewPagerAdapter(adapter);
        bigBannerViewPager.addOnPageChangeListener(new BigBannerPagePageChangeListener(bigBannerViewPager));
        bigBannerIndicator.setViewPagerAdapter(adapter);
        bigBannerIndicator.refreshIndicator();

        setPagerHeight();
    }

    private void setPagerHeight() {
        ViewGroup.LayoutParams lp = bigBannerViewPager.getLayoutParams();
        lp.height = (int) ivHeight;
        bigBannerViewPager.setLayoutParams(lp);
    }

    private void getViews(View itemView) {
        bigBannerViewPager = itemView.findViewById(R.id.vp_book_set_big_banner);
        bigBannerIndicator = itemView.findViewById(R.id.indicator_big_banner);
        cntb = itemView.findViewById(R.id.cntb_big_banner);
    }

    public void bindModel(int position, Channel channel, int pagerPosition) {
        // Stored before the pager moves, so the page callback below reports the new row index.
        this.holderPosition = position;

        UITool.setBookSetChannelNameVisible(channel.showInClient , channel.name, cntb);
        // Data is refreshed before setCurrentItem and refreshIndicator, so the pager moves within
        // the new channel's items and the dots are rebuilt for them.
        adapter.refreshData(channel.seriesList, channel.seriesChannelCovers, channel.identifier);

        // 0 and 999 mean no stored position; start from the middle of the looping pager
        if (pagerPosition == 0 || pagerPosition == 999) {
            pagerPosition = adapter.HALF_SIZE;
        }

        bigBannerViewPager.setCurrentItem(pagerPosition);
        bigBannerIndicator.refreshIndicator();
        boolean showIndicator = UITool.setIndicatorVisible(channel.seriesList, bigBannerIndicator, 1);
        // The selected dot is set only when setIndicatorVisible reports the indicator as shown.
        if (showIndicator) bigBannerIndicator.setSelectedPosition(pagerPosition);
    }

    public void releaseAdapterData() {
        adapter.releaseData();
    }

    public void stopGallery() {
        bigBannerViewPager.stopGallery();
    }

    public void startGallery() {
        bigBannerViewPager.startGallery();
    }

    /**
     * Inner, non-static class, so it can read its holder's holderPosition and indicator; each
     * selected page goes first to the caller, then to the dots.
     */
    class BigBannerPagePageChangeListener extends BigBannerViewPager.PageChangeListener {
        public BigBannerPagePageChangeListener(BigBannerViewPager mPager) {
            super(mPager);
        }

        @Override
        public void onBigBannerPageSelected(int position) {
            channelPageSelectedListener.onPageSelected(position, holderPosition);
            bigBannerIndicator.setSelectedPosition(position);
        }
    }
}

package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The large banner's pager: between startGallery and stopGallery it moves on one page every few
 * seconds, pausing while the user drags it. Near the end of the adapter's fake pages it jumps back
 * to the same banner near the middle.
 */
public class BigBannerViewPager extends ViewPager {
    private static final long GALLERY_INTERVAL = 4000;

    private BigBannerViewPagerAdapter adapter;
    private boolean galleryOn;
    private boolean dragged;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            schedule();
        }
    };

    public BigBannerViewPager(Context context) {
        super(context);
    }

    public BigBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void startGallery() {
        galleryOn = true;
        schedule();
    }

    public void stopGallery() {
        galleryOn = false;
        removeCallbacks(nextPage);
    }

    private void schedule() {
        removeCallbacks(nextPage);
        if (galleryOn && !dragged) {
            postDelayed(nextPage, GALLERY_INTERVAL);
        }
    }

    private void showNextPage() {
        if (adapter == null || adapter.getRealCount() < 2) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount() - 1) {
            setCurrentItem(adapter.HALF_SIZE + (next - adapter.HALF_SIZE) % adapter.getRealCount(), false);
        } else {
            setCurrentItem(next, true);
        }
    }

    /**
     * Reports each selected page (the raw pager position) and holds the gallery while the user
     * drags.
     */
    public static abstract class PageChangeListener implements OnPageChangeListener {
        private final BigBannerViewPager pager;

        public PageChangeListener(BigBannerViewPager pager) {
            this.pager = pager;
        }

        public abstract void onBigBannerPageSelected(int position);

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            onBigBannerPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == SCROLL_STATE_DRAGGING) {
                pager.dragged = true;
                pager.removeCallbacks(pager.nextPage);
            } else if (state == SCROLL_STATE_IDLE && pager.dragged) {
                pager.dragged = false;
                pager.schedule();
            }
        }
    }
}

package com.bravano.vvportal.viewpager.adapter.bookstore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfSeriesPageFragment;
import com.bravano.vvportal.entity.Series;

/**
 * The pages of the bookshelf's series dialog: the series' books, a grid of two rows a page
 * (three books a row on a phone, four on a pad), each page a fragment in the dialog's child
 * FragmentManager. A null series has no pages.
 */
public class AdapterBookshelfSeries extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final Series series;
    private FragmentTransaction mCurTransaction;

    public AdapterBookshelfSeries(FragmentManager fm, Series series) {
        mFragmentManager = fm;
        this.series = series;
    }

    /** Books on one page. */
    public static int pageSize() {
        return MyApplication.instance.isPad ? 8 : 6;
    }

    @Override
    public int getCount() {
        if (series == null || series.mBooks == null) {
            return 0;
        }
        return (series.mBooks.size() + pageSize() - 1) / pageSize();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // A page restored with the dialog is dropped: the series may have changed since.
        String name = "frag_series_page:" + series.id + ":" + position;
        Fragment old = mFragmentManager.findFragmentByTag(name);
        if (old != null) {
            mCurTransaction.remove(old);
        }
        Fragment fragment = BookshelfSeriesPageFragment.newInstance(series, position);
        mCurTransaction.add(container.getId(), fragment, name);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}

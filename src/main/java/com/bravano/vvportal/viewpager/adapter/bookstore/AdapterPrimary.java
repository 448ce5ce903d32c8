/*
 * The ViewPager calls startUpdate, then instantiateItem and destroyItem for each page that enters
 * or leaves, then finishUpdate. Those calls queue their adds, attaches and detaches in one shared
 * transaction, and finishUpdate commits it at once. setPrimaryItem tracks the page on screen and
 * moves the menu visibility and user-visible hint to it. BookStoreActivity can call
 * instantiateItem itself, which returns the page already added under its tag.
 */
package com.bravano.vvportal.viewpager.adapter.bookstore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;

/**
 * The store's four pages (0 recommend, 1 discover, 2 bookshelf, 3 personal) as platform fragments
 * kept in the activity's FragmentManager. Each page is added once under a tag made of the pager's
 * id and its position and found again by that tag (also after recreation); a page that leaves the
 * pager is detached, not removed.
 */
public class AdapterPrimary extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    /**
     * The pending transaction shared by instantiateItem and destroyItem until finishUpdate commits
     * it; null when nothing is queued.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * The page last passed to setPrimaryItem; null until the pager first sets one.
     */
    private Fragment mCurrentPrimaryItem;

    public AdapterPrimary(FragmentManager fm) {
        mFragmentManager = fm;
    }

    private Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RecommendFragment.newInstance();
            case 1:
                return DiscoverFragment.newInstance();
            case 2:
                return BookshelfFragment.newInstance();
            // getCount is 4, so only position 3 reaches this branch.
            default:
                return PersonalFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // add() places a page by the container's id and the tag is built from it, so a pager
        // without an id could neither host nor find its pages.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("The pager of AdapterPrimary needs an id");
        }
    }

    /**
     * Also called by BookStoreActivity to get a page: an added page is found by its tag and
     * returned as it is.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        // A page found by its tag, after a detach or a recreation, is attached again as the same
        // instance instead of being made anew.
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // A page that is not the shown one starts hidden, so its menu items and visible hint stay
        // off until setPrimaryItem picks it.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // detach drops the page's view but keeps the fragment and its tag in the manager, which
        // lets instantiateItem find it again.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Giving the same page again changes nothing, so the hints flip only when the shown page
        // changes.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // The commit runs at once, so each page has its view before isViewFromObject is asked;
            // allowing state loss lets it run even after the activity has saved its state.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeFragmentName(int viewId, int position) {
        // For example, a pager with id 7 at position 2 gives "frag_primary:7:2".
        return "frag_primary:" + viewId + ":" + position;
    }
}

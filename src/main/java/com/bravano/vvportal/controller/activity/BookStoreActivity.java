/*
 * Shows the bookstore's recommend, discover, bookshelf and personal pages in a swipeable pager,
 * with a bottom bar. A page can change two ways: a bar click sets the bar and calls
 * setCurrentItem, or a swipe fires PrimaryPagerListener.onPageSelected. Both end in
 * onPageSelected, which syncs the bar, bookshelfCurPage, swipe permission and the page-selected
 * listeners that the fragments register. The pager's scroller is swapped by reflection so that bar
 * clicks jump at once while swipes animate. onDestroy stops all downloads unless the destroy
 * follows a state save.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.customview.BookStoreBottomBar;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.viewpager.PrimaryPagerTransformer;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.viewpager.adapter.bookstore.AdapterPrimary;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.lang.reflect.Field;

public class BookStoreActivity extends VVPShelfBaseActivity implements BookStoreBottomBar.OnBottomBarClickListener, VVPAlertDialog.OnAlertBtnClickListener {

    private PrimaryPager mViewPager;
    private PrimaryPagerListener mPrimaryPagerListener;
    private AdapterPrimary primaryPagerAdapter;
    private BookStoreBottomBar mBookStoreBottomBar;
    private VVPPagerScroller mScroller;


    private OnRecommendPageSelectedListener mOnRecommendPageSelectedListener;
    private OnDiscoverPageSelectedListener mOnDiscoverPageSelectedListener;
    private OnBookshelfPageSelectedListener mOnBookshelfPageSelectedListener;

    /**
     * onDestroy clears every pending callback on this handler, including a posted switch to the
     * bookshelf.
     */
    private Handler mHandler;

    /**
     * Pending "open series" request set by freeClickInSeriesDetail; the bookshelf branch of
     * callPageSelectedListener passes it on and then resets it.
     */
    private boolean openSeriesFlag;
    private int openSeriesId;
    private int openSeriesPayed;

    private static final String KEY_BOTTOM_BTN = "key_bottom_btn";

    /**
     * True between onSaveInstanceState and onRestoreInstanceState or a deliberate quit. onDestroy
     * skips stopping downloads when it is true, so downloads keep running through a destroy that
     * follows a state save.
     */
    private boolean stopDownloadFlag;


    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (!stopDownloadFlag) {
            BookViewerWorker.getInstance().stopDownloadAll();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stopDownloadFlag = true;
        // Saves the selected bottom-bar button so the bar can be restored after recreation.
        outState.putInt(KEY_BOTTOM_BTN, mBookStoreBottomBar.currentBtn);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stopDownloadFlag = false;
        // Restores the saved button and redraws the bar's selection.
        mBookStoreBottomBar.currentBtn = savedInstanceState.getInt(KEY_BOTTOM_BTN);
        mBookStoreBottomBar.changeBtnToSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary);
        getViews();
        initFields();

        // The bar starts from its initial button only on a fresh start; a restored start gets its
        // button in onRestoreInstanceState.
        if (savedInstanceState == null) {
            mBookStoreBottomBar.initBtn();
        }

        setViews();
    }


    private void initFields() {
        mHandler = new Handler();
        stopDownloadFlag = false;
    }

    private void getViews() {
        mViewPager = findViewById(R.id.pager_primary_fragment);
        mBookStoreBottomBar = findViewById(R.id.rl_bottom_bar);
    }

    private void setViews() {

        mPrimaryPagerListener = new PrimaryPagerListener();
        setListeners();
        setViewPager();

    }

    private void setListeners() {
        mViewPager.addOnPageChangeListener(mPrimaryPagerListener);
        mBookStoreBottomBar.setOnBottomBarClickListener(this);
    }

    private void setViewPager() {
        // Keeps up to three pages on each side of the current one alive, so the fragments fetched
        // through instantiateItem below stay in memory.
        mViewPager.setOffscreenPageLimit(3);
        primaryPagerAdapter = new AdapterPrimary(fragmentManager);
        // The scroller is swapped before the adapter is attached.
        initViewPagerScroll();
        mViewPager.setAdapter(primaryPagerAdapter);
        mViewPager.setPageTransformer(true, new PrimaryPagerTransformer());
        // The pager does not report its first page through onPageSelected. This posted run, made
        // after layout, sends the recommend-selected callback once listeners are registered and
        // the current page is recommend.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if (mOnRecommendPageSelectedListener != null && bookshelfCurPage == Const.PAGE_BOOK_STORE_RECOMMEND) {
                    mOnRecommendPageSelectedListener.onRecommendPageSelected();
                    if (mOnBookshelfPageSelectedListener != null) {mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();}
                }
            }
        });
    }

    // Swap the ViewPager's private scroller so the page scroll duration can be controlled
    private void initViewPagerScroll() {
        try {

            // Reaches ViewPager's private scroller field. If the lookup or the set fails, the
            // error is printed and the pager keeps its own scroller.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScroller = new VVPPagerScroller(mViewPager.getContext());
            mScrollerField.set(mViewPager, mScroller);
            // Default animation length of 400 ms for swipes and programmatic page changes.
            mScroller.mScrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void freeClickInSeriesDetail(int seriesId, int seriesPayed, String seriesIdentifier, int companyId, String companyIdentifier) {
        openSeriesFlag = true;
        openSeriesId = seriesId;
        openSeriesPayed = seriesPayed;
        // Stores the series in the current member's collection without blocking the caller.
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id,seriesId,Const.ITEM_TYPE_SERIES,companyId,companyIdentifier,seriesIdentifier);
        // switch to the bookshelf page
        mHandler.post(new Runnable() {
            @Override public void run() {setPageToBS();}
        });
    }

    private void setPageToBS() {
        mBookStoreBottomBar.setBookshelf();
        mViewPager.setCurrentItem(Const.PAGE_BOOK_STORE_BOOKSHELF);
    }

    //OnBottomBarClickListener
    @Override
    public void onBottomBarClick(View v) {
        // A bar click jumps without animation; onPageSelected sets the duration back to 400
        // afterwards.
        mScroller.mScrollDuration = 0;
        FragmentWorker.popLoginToTop(fragmentManager);
        setToTargetPage(v);
    }

    private void setToTargetPage(View v) {
        switch (v.getId()) {
            case R.id.btn_recommend:
                // Tapping the recommend tab while it is shown pops it back to its root page
                // instead of switching.
                if (bookshelfCurPage == Const.PAGE_BOOK_STORE_RECOMMEND) {
                    RecommendFragment frag = getRecommendFragment();
                    if (frag != null) {frag.popToRec();}

                } else {
                    mBookStoreBottomBar.setRecommend();
                    mViewPager.setCurrentItem(Const.PAGE_BOOK_STORE_RECOMMEND);
                }
                break;
            case R.id.btn_discover:
                if (bookshelfCurPage == Const.PAGE_BOOK_STORE_DISCOVER) {
                    DiscoverFragment frag = getDiscoverFragment();
                    if (frag != null) {frag.popToDis();}

                } else {
                    mBookStoreBottomBar.setDiscover();
                    mViewPager.setCurrentItem(Const.PAGE_BOOK_STORE_DISCOVER);
                }

                break;
            case R.id.btn_bookshelf:
                // Tapping bookshelf or personal while already there does nothing.
                if (bookshelfCurPage != Const.PAGE_BOOK_STORE_BOOKSHELF) {
                    mBookStoreBottomBar.setBookshelf();
                    mViewPager.setCurrentItem(Const.PAGE_BOOK_STORE_BOOKSHELF);
                }
                break;
            case R.id.btn_personal:
                if (bookshelfCurPage != Const.PAGE_PERSONAL) {
                    mBookStoreBottomBar.setPersonal();
                    mViewPager.setCurrentItem(Const.PAGE_PERSONAL);
                }
                break;
            default:break;
        }
    }

    public void refreshPopDataFromDb() {
        DiscoverFragment f = getDiscoverFragment();
        if (f != null)  {f.refreshPopDataFromDb();}
    }

    public void refreshRecDataFromDb() {
        RecommendFragment f = getRecommendFragment();
        if (f != null) {f.getRecDataFromFragment(true,false);}
    }

    /**
     * The three getters fetch the pager's fragment for a fixed page index through the adapter;
     * callers check the result for null.
     */
    private RecommendFragment getRecommendFragment() {return (RecommendFragment) primaryPagerAdapter.instantiateItem(mViewPager,Const.PAGE_BOOK_STORE_RECOMMEND);}

    private DiscoverFragment getDiscoverFragment() {return (DiscoverFragment) primaryPagerAdapter.instantiateItem(mViewPager,Const.PAGE_BOOK_STORE_DISCOVER);}

    private PersonalFragment getPersonalFragment() {return (PersonalFragment) primaryPagerAdapter.instantiateItem(mViewPager,Const.PAGE_PERSONAL);}


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount == 0) {
            whetherCheckQuit();
        } else {
            // Pops one back-stack entry more after the superclass has handled the press.
            fragmentManager.popBackStackImmediate();
        }
    }

    //判断是否可以退出
    private void whetherCheckQuit() {

        // Stays true unless the current page pops one of its own child fragments, which uses up
        // the press.
        boolean check = true;

        if (bookshelfCurPage == Const.PAGE_BOOK_STORE_RECOMMEND) {
            RecommendFragment frag = getRecommendFragment();
            if (frag != null) {
                boolean isTop = frag.popRecFrag();
                if (!isTop) {check = false;}
            }
        } else if (bookshelfCurPage == Const.PAGE_BOOK_STORE_DISCOVER) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null){
                boolean isTop = frag.popDisFrag();
                if (!isTop) {check = false;}
            }
        } else if (bookshelfCurPage == Const.PAGE_PERSONAL) {
            PersonalFragment frag = getPersonalFragment();
            if (frag!= null) {
                boolean isTop = frag.popChildFragment();
                if (!isTop) {check = false;}
            }
        }

        if (check) {checkQuitTime();}
    }

    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        // Same 2000 ms two-press rule as the book-set screen. On quit the flag is cleared so
        // onDestroy stops all downloads.
        if (currentTime - backKeyTouchTime > 2000) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            stopDownloadFlag = false;
            finish();
        }

    }

    /**
     * Bookshelf and personal can always be swiped. Recommend and discover can be swiped only at
     * the top of their own stack, so a swipe never leaves a nested page; a null fragment is
     * treated as swipeable.
     */
    private void checkPagerScroll(int page) {
        Fragment frag = null;
        if (page == Const.PAGE_PERSONAL || page == Const.PAGE_BOOK_STORE_BOOKSHELF) {
            setPagerScroll(true);
            return;
        } else {
            if (page == Const.PAGE_BOOK_STORE_RECOMMEND) {
                frag = getRecommendFragment();
            } else if (page == Const.PAGE_BOOK_STORE_DISCOVER) {
                frag = getDiscoverFragment();
            }
        }

        if (frag != null) {
            if (FragmentWorker.isTopOfRecDis(frag)) {
                setPagerScroll(true);
            } else {
                setPagerScroll(false);
            }
        } else {
            setPagerScroll(true);//frag空 可以左右滑动
        }

    }

    /**
     * Sets a flag on the custom pager that controls whether swiping is allowed.
     */
    public void setPagerScroll(boolean canScroll) {mViewPager.isCanScroll = canScroll;}

    /**
     * Tells the registered listeners which page is now selected and which are not. No listener is
     * null-checked, so all four must be registered before any page is selected.
     */
    private void callPageSelectedListener(int position) {
        switch (position) {
            case Const.PAGE_BOOK_STORE_RECOMMEND:
                mOnRecommendPageSelectedListener.onRecommendPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case Const.PAGE_BOOK_STORE_DISCOVER:
                mOnDiscoverPageSelectedListener.onDiscoverPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case Const.PAGE_BOOK_STORE_BOOKSHELF:
                if (openSeriesFlag) {
                    // Example: after freeClickInSeriesDetail(12, 0, ...), the bookshelf receives
                    // (true, 12, 0) and the fields then reset to (false, -1, 1).
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(true, openSeriesId,openSeriesPayed);
                } else {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(false, openSeriesId,openSeriesPayed);
                }
                setOpenSeriesParamDef();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case Const.PAGE_PERSONAL:
                onPersonalPageSelectedListener.onPersonalPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                break;
            default:break;
        }
    }

    /**
     * Defaults meaning no pending series: flag off, id -1, payed 1.
     */
    private void setOpenSeriesParamDef() {
        openSeriesFlag = false;
        openSeriesId = -1;
        openSeriesPayed = 1;
    }

    class PrimaryPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Restores the animated duration that a bar click set to 0, so later swipes animate
            // again.
            mScroller.mScrollDuration = 400;

            switch (position) {
                case Const.PAGE_BOOK_STORE_RECOMMEND:
                    mBookStoreBottomBar.setRecommend();
                    bookshelfCurPage = Const.PAGE_BOOK_STORE_RECOMMEND;
                    break;
                case Const.PAGE_BOOK_STORE_DISCOVER:
                    mBookStoreBottomBar.setDiscover();
                    bookshelfCurPage = Const.PAGE_BOOK_STORE_DISCOVER;
                    break;
                case Const.PAGE_BOOK_STORE_BOOKSHELF:
                    mBookStoreBottomBar.setBookshelf();
                    bookshelfCurPage = Const.PAGE_BOOK_STORE_BOOKSHELF;
                    break;
                case Const.PAGE_PERSONAL:
                    mBookStoreBottomBar.setPersonal();
                    bookshelfCurPage = Const.PAGE_PERSONAL;
                    break;
                default:break;
            }

            // The bar and bookshelfCurPage are updated before swipe permission is set and the
            // listeners are notified.
            checkPagerScroll(position);
            callPageSelectedListener(position);
        }
    }

    /**
     * Each setter stores a listener that callPageSelectedListener calls without a null check.
     */
    public void setOnRecommendPageSelectedListener(OnRecommendPageSelectedListener mListener) {
        mOnRecommendPageSelectedListener = mListener;
    }

    public void setOnDiscoverPageSelectedListener(OnDiscoverPageSelectedListener mListener) {
        mOnDiscoverPageSelectedListener = mListener;
    }

    public void setOnBookshelfPageSelectedListener(OnBookshelfPageSelectedListener mListener) {
        mOnBookshelfPageSelectedListener = mListener;
    }

}

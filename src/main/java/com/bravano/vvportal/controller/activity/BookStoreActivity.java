package com.bravano.vvportal.controller.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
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

/**
 * A four-page pager: 0 recommend, 1 discover, 2 bookshelf, 3 personal. The bottom bar and
 * bookshelfCurPage both follow this numbering.
 */
public class BookStoreActivity extends VVPShelfBaseActivity implements BookStoreBottomBar.OnBottomBarClickListener, VVPAlertDialog.OnAlertBtnClickListener {

    private PrimaryPager mViewPager;
    private PrimaryPagerListener mPrimaryPagerListener;
    private AdapterPrimary primaryPagerAdapter;
    private BookStoreBottomBar mBookStoreBottomBar;
    private VVPPagerScroller mScroller;


    private OnRecommendPageSelectedListener mOnRecommendPageSelectedListener;
    private OnDiscoverPageSelectedListener mOnDiscoverPageSelectedListener;
    private OnBookshelfPageSelectedListener mOnBookshelfPageSelectedListener;

    private Handler mHandler;

    private boolean openSeriesFlag;
    private int openSeriesId;
    private int openSeriesPayed;

    private static final String KEY_BOTTOM_BTN = "key_bottom_btn";

    private boolean stopDownloadFlag;


    @Override
    protected void onDestroy() {
        // Drops a pending bookshelf switch posted by freeClickInSeriesDetail so it cannot run
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (!stopDownloadFlag) {
            BookViewerWorker.getInstance().stopDownloadAll();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A destroy that follows a state save is treated as recreation, so downloads are left
        // running. The flag is cleared again on restore and on a confirmed quit.
        stopDownloadFlag = true;
        outState.putInt(KEY_BOTTOM_BTN, mBookStoreBottomBar.currentBtn);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stopDownloadFlag = false;
        // Reapplies the bottom-bar selection saved in onSaveInstanceState.
        mBookStoreBottomBar.currentBtn = savedInstanceState.getInt(KEY_BOTTOM_BTN);
        mBookStoreBottomBar.changeBtnToSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary);
        getViews();
        initFields();

        // On a restore, onRestoreInstanceState sets the button, so initBtn runs only on a fresh
        // start.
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
        // A limit of 3 keeps all four pages alive from any position. The get*Fragment lookups rely
        // on this.
        mViewPager.setOffscreenPageLimit(3);
        primaryPagerAdapter = new AdapterPrimary(fragmentManager);
        initViewPagerScroll();
        mViewPager.setAdapter(primaryPagerAdapter);
        mViewPager.setPageTransformer(true, new PrimaryPagerTransformer());
        // ViewPager does not call onPageSelected for its first page. Posting lets the page
        // fragments register their listeners before page 0 is reported as selected.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if (mOnRecommendPageSelectedListener != null && bookshelfCurPage == 0) {
                    mOnRecommendPageSelectedListener.onRecommendPageSelected();
                    if (mOnBookshelfPageSelectedListener != null) {mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();}
                }
            }
        });
    }

    // Swap the ViewPager's private scroller so the page scroll duration can be controlled
    private void initViewPagerScroll() {
        try {

            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScroller = new VVPPagerScroller(mViewPager.getContext());
            mScrollerField.set(mViewPager, mScroller);
            // Default animation time for swipes and page changes. onBottomBarClick sets it to 0
            // and onPageSelected restores it.
            mScroller.mScrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void freeClickInSeriesDetail(int seriesId, int seriesPayed, String seriesIdentifier, int companyId, String companyIdentifier) {
        // The series is remembered so that the bookshelf page can open it once page 2 is selected.
        // The flag is used and reset only when page 2 is newly selected.
        openSeriesFlag = true;
        openSeriesId = seriesId;
        openSeriesPayed = seriesPayed;
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id,seriesId,2,companyId,companyIdentifier,seriesIdentifier);
        // switch to the bookshelf page
        mHandler.post(new Runnable() {
            @Override public void run() {setPageToBS();}
        });
    }

    private void setPageToBS() {
        mBookStoreBottomBar.setBookshelf();
        mViewPager.setCurrentItem(2);
    }

    //OnBottomBarClickListener
    @Override
    public void onBottomBarClick(View v) {
        // A bottom-bar tap jumps to its page with no scroll animation.
        mScroller.mScrollDuration = 0;
        FragmentWorker.popLoginToTop(fragmentManager);
        setToTargetPage(v);
    }

    private void setToTargetPage(View v) {
        switch (v.getId()) {
            case R.id.btn_recommend:
                // Tapping the tab that is already selected pops that tab's inner stack back to its
                // root instead of switching pages.
                if (bookshelfCurPage == 0) {
                    RecommendFragment frag = getRecommendFragment();
                    if (frag != null) {frag.popToRec();}

                } else {
                    mBookStoreBottomBar.setRecommend();
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.btn_discover:
                if (bookshelfCurPage == 1) {
                    DiscoverFragment frag = getDiscoverFragment();
                    if (frag != null) {frag.popToDis();}

                } else {
                    mBookStoreBottomBar.setDiscover();
                    mViewPager.setCurrentItem(1);
                }

                break;
            case R.id.btn_bookshelf:
                if (bookshelfCurPage != 2) {
                    mBookStoreBottomBar.setBookshelf();
                    mViewPager.setCurrentItem(2);
                }
                break;
            case R.id.btn_personal:
                if (bookshelfCurPage != 3) {
                    mBookStoreBottomBar.setPersonal();
                    mViewPager.setCurrentItem(3);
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
     * Positions 0, 1 and 3 must match the page order, or these casts fail.
     */
    private RecommendFragment getRecommendFragment() {return (RecommendFragment) primaryPagerAdapter.instantiateItem(mViewPager,0);}

    private DiscoverFragment getDiscoverFragment() {return (DiscoverFragment) primaryPagerAdapter.instantiateItem(mViewPager,1);}

    private PersonalFragment getPersonalFragment() {return (PersonalFragment) primaryPagerAdapter.instantiateItem(mViewPager,3);}


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount == 0) {
            whetherCheckQuit();
        } else {
            fragmentManager.popBackStackImmediate();
        }
    }

    //判断是否可以退出
    private void whetherCheckQuit() {

        boolean check = true;

        // Pages with an inner stack pop one level first. The quit timer runs only at the root. The
        // bookshelf page always goes straight to the quit check.
        if (bookshelfCurPage == 0) {
            RecommendFragment frag = getRecommendFragment();
            if (frag != null) {
                boolean isTop = frag.popRecFrag();
                if (!isTop) {check = false;}
            }
        } else if (bookshelfCurPage == 1) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null){
                boolean isTop = frag.popDisFrag();
                if (!isTop) {check = false;}
            }
        } else if (bookshelfCurPage == 3) {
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
        if (currentTime - backKeyTouchTime > 2000) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            // Lets onDestroy stop all downloads when the user really quits.
            stopDownloadFlag = false;
            finish();
        }

    }

    private void checkPagerScroll(int page) {
        Fragment frag = null;
        // Swiping is always allowed on the bookshelf and personal pages. On recommend and discover
        // it is allowed only at the top of their inner stack, so a nested screen is not swiped
        // away.
        if (page == 3 || page == 2) {
            setPagerScroll(true);
            return;
        } else {
            if (page == 0) {
                frag = getRecommendFragment();
            } else if (page == 1) {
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

    public void setPagerScroll(boolean canScroll) {mViewPager.isCanScroll = canScroll;}

    private void callPageSelectedListener(int position) {
        switch (position) {
            case 0:
                mOnRecommendPageSelectedListener.onRecommendPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 1:
                mOnDiscoverPageSelectedListener.onDiscoverPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 2:
                // The pending series request goes to the bookshelf and is then reset to its
                // defaults (-1, payed 1), so a later bookshelf selection does not reopen it.
                if (openSeriesFlag) {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(true, openSeriesId,openSeriesPayed);
                } else {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(false, openSeriesId,openSeriesPayed);
                }
                setOpenSeriesParamDef();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 3:
                onPersonalPageSelectedListener.onPersonalPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                break;
            default:break;
        }
    }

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
            // Restores the animated duration after a zero-duration jump from the bottom bar.
            mScroller.mScrollDuration = 400;

            // The bar and bookshelfCurPage are updated before the scroll check and the page
            // listeners run.
            switch (position) {
                case 0:
                    mBookStoreBottomBar.setRecommend();
                    bookshelfCurPage = 0;
                    break;
                case 1:
                    mBookStoreBottomBar.setDiscover();
                    bookshelfCurPage = 1;
                    break;
                case 2:
                    mBookStoreBottomBar.setBookshelf();
                    bookshelfCurPage = 2;
                    break;
                case 3:
                    mBookStoreBottomBar.setPersonal();
                    bookshelfCurPage = 3;
                    break;
                default:break;
            }

            checkPagerScroll(position);
            callPageSelectedListener(position);
        }
    }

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

/*
 * Shared UI helpers: a click debounce persisted through PrefsWorker, a reflective swap of
 * ViewPager's scroller, pad-versus-phone layout choices driven by MyApplication.instance.isPad,
 * and mapping of series download events onto Book.dStatus. The setBtnAction* methods store tags on
 * the action button and cover, which bookSetOpenBook reads back from the clicked view. That view
 * must already carry book_set_goods_obj, set elsewhere, and book_set_action_shidu_flag, because
 * unboxing a missing flag throws NullPointerException.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UITool {
    /**
     * Seeded from preferences when the class loads, so the debounce window carries across process
     * restarts.
     */
    public static long lastClickTime = PrefsWorker.getLastClickTime();

    /**
     * 是否快速点击
     */
    public static boolean quickClick() {
        // Only an accepted click moves the timestamp, so the window counts from the last accepted
        // click. With clickAbleTime 500 and last 1000, a click at 1300 returns true, and one at
        // 1500 returns false and stores 1500.
        long curTime = System.currentTimeMillis();
        if ((curTime - lastClickTime) >= MyApplication.instance.clickAbleTime) {
            lastClickTime = curTime;
            PrefsWorker.putLastClickTime(curTime);
            return false;
        }
        return true;
    }

    public static void initBigBannerScroll(BannerLargeInterpolator bannerLargeInterpolator, ViewPager vp, int interval) {
        try {
            Field mScroller;
            // Replaces ViewPager's private mScroller so the banner scrolls with the given
            // interpolator; on reflection failure only a stack trace is printed and the default
            // scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            VVPPagerScroller scroller = new VVPPagerScroller(vp.getContext(), bannerLargeInterpolator);
            mScroller.set(vp, scroller);
            // Duration is set after installation and read from the scroller's field, so it can
            // also be changed later on the same instance.
            scroller.mScrollDuration = interval;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public static void setSearchImage(ImageView btnSearch) {
        if (MyApplication.instance.isPad) {
            btnSearch.setImageResource(R.mipmap.btn_search);
        } else {
            btnSearch.setImageResource(R.mipmap.btn_search_phone);
        }
    }

    public static GridLayoutManager getMoreGridLayoutManager(Context context) {
        int spanCount = 1;
        if (MyApplication.instance.isPad) {
            // Phone uses 1 column, pad landscape 3 and pad portrait 2; chosen once at creation,
            // not updated on rotation.
            spanCount = DeviceInfoTool.screenIsLand() ? 3 : 2;
        }
        return new GridLayoutManager(context, spanCount);
    }

    public static void setScreenPort(Activity act) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void resetScreenAtPad(Activity act) {
        if (MyApplication.instance.isPad && act != null) {
            // Only pads are unlocked; phones keep whatever orientation was requested, such as
            // portrait from setScreenPort.
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void initChannelSize() {
        if (MyApplication.instance.isPad) {
            Resources resources = MyApplication.instance.getResources();
            MyApplication.instance.channelNormalWidth = resources.getDimension(R.dimen.pad_banner_normal_width);
            MyApplication.instance.channelSmallWidth = resources.getDimension(R.dimen.pad_banner_small_width);
        } else {
            int normalDivide = 1;
            int smallDivide = 2;
            int normalMargins = 20;
            int smallMargins = 40;
            // Phone width is (mXdp - margins) * density / divisor; with mXdp 360 and density 2,
            // normal is 340*2/1 = 680 and small is 320*2/2 = 320.
            MyApplication.instance.channelNormalWidth = (MyApplication.instance.mXdp - normalMargins) * MyApplication.instance.density / normalDivide;
            MyApplication.instance.channelSmallWidth = (MyApplication.instance.mXdp - smallMargins) * MyApplication.instance.density / smallDivide;
        }
    }

    public static void resizeRVSpread(int spreadCount, View rvSpread, int spread, int itemHeight) {
        ViewGroup.LayoutParams param = rvSpread.getLayoutParams();
        int rvSpreadH;
        // Rounds the row count up: 7 items at 3 per row gives 3 rows and 6 gives 2. A spread of 0
        // throws ArithmeticException, and 0 items gives height 0.
        int spreadLeft = spreadCount % spread;
        if (spreadLeft == 0) {
            rvSpreadH = (spreadCount / spread) * itemHeight;
        } else {
            rvSpreadH = (spreadCount / spread + 1) * itemHeight;
        }
        param.height = rvSpreadH;
        rvSpread.setLayoutParams(param);
    }

    public static void setBtnActionLoginType(ImageView btnAction, NetworkImageView ivCover) {
        btnAction.setImageResource(R.mipmap.btn_book_set_login);
        // Login sets free_type 1, buy sets 2 and read sets 0; the flag is true for login and buy
        // and false for read, mirrored on the cover so tapping either opens the book the same way.
        btnAction.setTag(R.id.book_set_action_free_type, 1);
        btnAction.setTag(R.id.book_set_action_shidu_flag, true);
        ivCover.setTag(R.id.book_set_action_shidu_flag, true);
    }

    public static void setBtnActionBuyType(ImageView btnAction, NetworkImageView ivCover) {
        btnAction.setImageResource(R.mipmap.btn_book_set_buy);
        btnAction.setTag(R.id.book_set_action_free_type, 2);
        btnAction.setTag(R.id.book_set_action_shidu_flag, true);
        ivCover.setTag(R.id.book_set_action_shidu_flag, true);
    }

    public static void setBtnActionReadType(ImageView btnAction, NetworkImageView ivCover) {
        btnAction.setImageResource(R.mipmap.btn_book_set_read);
        btnAction.setTag(R.id.book_set_action_free_type, 0);
        btnAction.setTag(R.id.book_set_action_shidu_flag, false);
        ivCover.setTag(R.id.book_set_action_shidu_flag, false);
    }

    public static void bookSetOpenBook(View view, Activity act) {
        Book book = (Book) view.getTag(R.id.book_set_goods_obj);
        boolean isShidu = (boolean) view.getTag(R.id.book_set_action_shidu_flag);
        // Passes the flag from the tags and a fixed false as the fourth argument to the loading
        // activity.
        BookViewerWorker.getInstance().openBookLoadingAct(act, book.id, isShidu, false, book.companyId, book.companyIdentifier, book.identifier);
    }

    public static void hideBookSetMenuBtnAtPhone(Activity act) {
        // These three helpers do nothing on pads or when the activity is not a BookSetActivity.
        if (!MyApplication.instance.isPad && act instanceof BookSetActivity) {
            ((BookSetActivity) act).hideMenuBtn();
        }
    }

    public static void showMenuBtnWhenPopFragAtPhone(Activity act) {
        if (!MyApplication.instance.isPad && act instanceof BookSetActivity) {
            ((BookSetActivity) act).showMenuBtnWhenPopFragAtPhone();
        }
    }

    public static void showMenuBtnAtPhone(Activity act) {
        if (!MyApplication.instance.isPad && act instanceof BookSetActivity) {
            ((BookSetActivity) act).showMenuBtnAtPhone();
        }
    }

    public static boolean setIndicatorVisible(ArrayList bookSetList, View indicator, int span) {
        boolean isIndicatorVisible = false;
        // Shown only when items exceed span, e.g. span 3 with 4 items; the emptiness check is
        // already covered by size > span when span is 0 or more.
        if (bookSetList != null && !bookSetList.isEmpty() && bookSetList.size() > span) {
            isIndicatorVisible = true;
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
        return isIndicatorVisible;
    }

    public static void setBookSetChannelNameVisible(int showInClient, String channelName, ChannelNameTitleBar cntb) {
        // Both conditions must hold; otherwise the bar is hidden, even for book-set apps.
        if (MyApplication.instance.appInfo.appType == Const.APP_TYPE_BOOK_SET && showInClient == Const.CHANNEL_NAME_SHOW) {
            cntb.setVisibility(View.VISIBLE);
            cntb.setChannelName(channelName);
        } else {
            cntb.setVisibility(View.GONE);
        }
    }

    public static int[] getSeriesDownloadStatus(Series series, int bid, int status, int seriesDownloadStatus) {
        // Returns null when bid is not in this series or when the event is a progress update, so
        // progress ticks skip the series recount; any other event recomputes the series status via
        // BookshelfDAO.
        Integer index = series.mBooksIndex.get(bid);
        if (index != null) {
            Book mBook = series.mBooks.get(index);
            boolean isUpdate = setBookStatusAndIsUpdate(mBook, status);

            if (!isUpdate) {
                return BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, seriesDownloadStatus);
            }
        }
        return null;
    }

    public static boolean setBookStatusAndIsUpdate(Book mBook, int status) {
        // WAIT maps to 4, START and UPDATE_PROGRESS to 1, FINISH to 3 and STOP to 2. An
        // unrecognised status leaves dStatus unchanged and returns false, and only UPDATE_PROGRESS
        // returns true.
        if (status == Const.SeriesBookDownStatus.WAIT) {
            mBook.dStatus = 4;
        } else if (status == Const.SeriesBookDownStatus.START) {
            mBook.dStatus = 1;
        } else if (status == Const.SeriesBookDownStatus.FINISH) {
            mBook.dStatus = 3;
        } else if (status == Const.SeriesBookDownStatus.UPDATE_PROGRESS) {
            mBook.dStatus = 1;
            return true;
        } else if (status == Const.SeriesBookDownStatus.STOP) {
            mBook.dStatus = 2;
        }
        return false;
    }
}

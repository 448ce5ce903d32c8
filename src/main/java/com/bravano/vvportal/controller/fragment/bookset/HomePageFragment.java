/*
 * Shows the home page as a pull-to-refresh RecyclerView of channels, with the channel data itself
 * held by the activity's data fragment and exchanged through local broadcasts. To load,
 * getDataFromFragment broadcasts "action_get_book_set_data"; when "action_return_book_set_data"
 * arrives, the receiver reads the channels from the data fragment and refreshes the adapter. A
 * server refresh requests page data, then the buy list, and each success or failure broadcast ends
 * in another reload through the data fragment. Slide and pager positions live in sparse arrays
 * shared with the adapter and kept in the data fragment across recreation. In single-book mode the
 * fragment also starts the first book's download and shows a blurred cover behind the list.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.HomePageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSlideHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.HomePageWorker;

import java.util.ArrayList;

/**
 * 首页 rv
 */
public class HomePageFragment extends VVPBaseFragment implements
        RefreshLayout.OnRefreshListener,
        BookSetListSlideHolder.ListSlideViewPagerListener,
        BookSetChannelPageChangeListener,
        BookSetChannelClickListener,
        BookSetActivity.OnHomePageSelectedListener {

    /**
     * Both page-data actions, success or failure, are handled the same way by HomePageReceiver:
     * they trigger a buy-list request.
     */
    public static final String ACTION_GET_PAGE_DATA_SUCCESS = "get_page_data_success";
    public static final String ACTION_GET_PAGE_DATA_FAIL = "get_page_data_fail";

    /**
     * On buy-list success the receiver resets the scroll position to the top and reloads with
     * cleared positions; on failure it reloads and keeps the positions.
     */
    public static final String ACTION_GET_BUY_LIST_SUCCESS = "get_buy_list_success";
    public static final String ACTION_GET_BUY_LIST_FAIL = "get_buy_list_fail";

    /**
     * Set in onAttach and used without null checks afterwards, so every other method assumes the
     * fragment is attached to a BookSetActivity.
     */
    private BookSetActivity mActivity;

    private HomePageReceiver mReceiver;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private ImageView singleBg;

    private HomePageAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private ArrayList<Channel> channels;
    /**
     * Maps an adapter holder position to that holder's selected pager page; written by
     * onPageSelected and given to the adapter as the same instance.
     */
    private SparseIntArray pagePositionArray;
    /**
     * Two-level map: holder position, then page position, then the slide ViewPager's current item.
     * For example, onBigListSlideViewPagerPageChange(2, 5, 1) stores 2 under key 1 of the inner
     * array for holder 5.
     */
    private SparseArray<SparseIntArray> slidePagerPositionArray;

    /**
     * Last visible adapter position, updated on every scroll, saved in the bundle and used by
     * refreshRVData when it scrolls back.
     */
    private int rvLastPosition;
    /**
     * Set just before this fragment parses its own buy-list response, so the next
     * "action_has_got_purchase" broadcast is consumed once without a reload and the flag is
     * cleared there.
     */
    private boolean notHandleGotPurchase;
    /** 平板横屏 */
    private boolean screenIsLand;
    /** 单本应用 */
    private boolean isSingleBook;

    public static HomePageFragment newInstance() {
        return new HomePageFragment();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.releaseBigBannerData();
        }
        // Pairs with initReceiver in onCreate, so the receiver stays registered from onCreate to
        // onDestroy, not just while the view exists.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a BookSetActivity; registering here lets the activity
        // call onHomePageSelected when this page is shown.
        mActivity = (BookSetActivity) activity;
        mActivity.setOnHomePageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate, before onCreateView, because setViews passes it into the adapter.
        isSingleBook = MyApplication.instance.appInfo.appType == Const.APP_TYPE_SINGLE_BOOK;
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the scroll position goes into the bundle; the position arrays are handed to the
        // data fragment, and restoreData reads them back from there.
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
        mActivity.getDataFragment().saveSlidePagerPositionArray(slidePagerPositionArray);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
    }

    /**
     * Must run before setViews, because the adapter is constructed with these exact array
     * instances and the listener callbacks below keep writing into them.
     */
    private void restoreData(Bundle savedInstanceState) {
        //取出保存的数据
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
        }
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();
        if (pagePositionArray == null) {
            pagePositionArray = new SparseIntArray();
        }
        slidePagerPositionArray = mActivity.getDataFragment().getSlideViewPagerPositionArray();
        if (slidePagerPositionArray == null) {
            slidePagerPositionArray = new SparseArray<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        // True only on a pad in landscape; it is recomputed on every view creation, so a rotation
        // that recreates the view picks up the new value.
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        //恢复数据
        restoreData(savedInstanceState);
        //控件
        getViews(view);
        //设置
        setViews();
        //监听
        setListeners();
        //是否重新获取数据
        if (savedInstanceState == null) {
            //首次进入 恢复为最初位置
            rvLastPosition = 0;
        }
        // Order matters: first show local data without a DB read, keeping positions and scrolling
        // to rvLastPosition, then ask the server with the check enabled so a request can be
        // skipped.
        getDataFromFragment(false, false, true);
        //从服务器获得数据
        getDataFromServer(true);
        return view;
    }

    @Override
    public void onHomePageSelected() {
        // Reloads from the database when the page is selected, keeping positions and not
        // scrolling.
        getDataFromFragment(true, false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The gallery only runs between onStart and onStop; the null check covers calls made
        // before onCreateView has built the adapter.
        if (adapter != null) {
            adapter.startGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopGallery();
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_rv_home_page);
        // The cast assumes the refresh layout wraps a RecyclerView.
        rv = (RecyclerView) ptr.getRefreshView();
        singleBg = view.findViewById(R.id.iv_single_bg);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // The fragment is passed three times, as the slide, page-change and click listener, along
        // with the shared position arrays.
        adapter = new HomePageAdapter(
                mActivity, ptr, screenIsLand, isSingleBook,
                pagePositionArray, slidePagerPositionArray, this, this, this
        );
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stores the last visible item rather than the first, so a later scrollToPosition
                // brings that same item back into view.
                if (linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 从 fragment 获取数据
     *
     * @param whetherGetDbData  是否从数据库获得
     * @param whetherClearPosition 是否清空位移
     * @param whetherScrollRV 是否设置 rv 位移
     */
    private void getDataFromFragment(boolean whetherGetDbData, boolean whetherClearPosition, boolean whetherScrollRV) {
        // The receiver later reads the clear and scroll flags from the
        // "action_return_book_set_data" intent, so whatever answers this request has to carry
        // those extras back.
        Intent i = new Intent("action_get_book_set_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_clear_position", whetherClearPosition);
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    /**
     * 从服务器获取首页数据
     */
    private void getDataFromServer(final boolean whetherCheck) {
        //网络可用 请求首页数据
        if (RequestWorker.networkIsAvailable()) {
            // Runs on the shared executor. With whetherCheck true and needSendRequest returning
            // false, nothing is requested; pull-to-refresh and login pass false and always send.
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_HOME_PAGE_DATA))
                            RequestWorker.getPageData(mActivity.volleyTag, Const.CHANNEL_LOCATION_HOME_PAGE, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    HomePageWorker.parseHomePageData(response);
                                }

                                @Override
                                public void onError() {
                                    // A request error and a thrown exception both fall back to
                                    // refreshing the buy list.
                                    getBuyListFromServer();
                                }
                            });
                    } catch (Exception e) {
                        LogTool.error(e);
                        getBuyListFromServer();
                    }
                }
            });
        }
        //网络不可用 获得最新已购书列表
        else {
            // Offline, getBuyListFromServer also finds no network and ends in
            // getBuyListFromServerFail, which shows the toast and reloads local data.
            getBuyListFromServer();
        }
    }

    /**
     * 重新获取已购列表
     */
    private void getBuyListFromServer() {
        //网络可用 重新获取已购列表
        if (RequestWorker.networkIsAvailable()) {
            // Captured before the request so the response is parsed for the member who was logged
            // in when it was sent.
            final int userId = MyApplication.instance.member.id;
            RequestWorker.getBuyList(mActivity.volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    notHandleGotPurchase = true;
                    HomePageWorker.parseBuyList(response, userId);
                }

                @Override
                public void onError() {
                    getBuyListFromServerFail();
                }
            });
        }
        //网络不可用 显示toast 重新加载本地数据
        else {
            getBuyListFromServerFail();
        }
    }

    private void getBuyListFromServerFail() {
        mActivity.networkErrorToast();
        // Reloads from the database and keeps the saved positions.
        getDataFromFragment(true, false, false);
    }

    @Override
    public void onPullDown(float moveY) {

    }

    @Override
    public void onRefresh() {
        // The application-wide flag is set here and cleared in setPtrOver once data comes back.
        MyApplication.instance.recOrHomePageRefreshing = true;
        getDataFromServer(false);
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        MyApplication.instance.recOrHomePageRefreshing = false;
        // Null check because this runs from the receiver, which can outlive the view.
        if (ptr != null)
            ptr.refreshOver();
    }

    private void initReceiver() {
        mReceiver = new HomePageReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_GET_BUY_LIST_SUCCESS);
        mFilter.addAction(ACTION_GET_BUY_LIST_FAIL);
        mFilter.addAction("action_return_book_set_data");

        //登录成功后 重新获取一次首页数据
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        //下载成功后
        mFilter.addAction("action_download_ok");
        //购买书籍成功后 刷新界面
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_series_pay_success");
        //退出viewer
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        //从服务器完成（网络请求结束）获取到已购列表
        mFilter.addAction("action_has_got_purchase");

        mFilter.addAction(ACTION_GET_PAGE_DATA_SUCCESS);
        mFilter.addAction(ACTION_GET_PAGE_DATA_FAIL);

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class HomePageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the tool reports it has rescheduled this intent, the current delivery is
            // ignored.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;
            String action = intent.getAction();
            switch (action) {
                case "action_return_book_set_data":
                    // Replaces the list with the data fragment's current one. The pull-to-refresh
                    // is ended first, and the single-book steps then read the new list.
                    channels = mActivity.getDataFragment().getBookSetData();
                    setPtrOver();
                    boolean whetherClearPosition = intent.getBooleanExtra("bundle_key_whether_clear_position", false);
                    boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
                    refreshRVData(whetherClearPosition, whetherScrollRV);
                    checkDownloadAtSingleBook();
                    setBlurBgAtSingleBook();
                    break;

                case ACTION_GET_PAGE_DATA_SUCCESS:
                case ACTION_GET_PAGE_DATA_FAIL:
                    getBuyListFromServer();
                    break;

                case ACTION_GET_BUY_LIST_SUCCESS://从服务器获取已购列表成功
                    // Reset so the following scroll goes to the top.
                    rvLastPosition = 0;
                    getDataFromFragment(true, true, true);
                    break;

                case ACTION_GET_BUY_LIST_FAIL://从服务器获取已购列表失败
                    getDataFromFragment(true, false, false);
                    break;

                case "action_login_success":
                    // Login always forces a server request, without the needSendRequest check.
                    getDataFromServer(false);
                    break;

                case "action_logout_success":
                    // Logout clears positions and scrolls to rvLastPosition, which is not reset
                    // here.
                    getDataFromFragment(true, true, true);
                    break;

                case "action_download_ok":
                    getDataFromFragment(true, false, false);
                    break;

                case "action_book_pay_success":
                case "action_series_pay_success":
                    getDataFromFragment(true, false, false);
                    break;

                case "quit_viewer":
                    onQuitViewer();
                    break;

                case "update_item_success":
                    getDataFromFragment(true, false, false);
                    break;

                case "action_has_got_purchase":
                    // Skips exactly one broadcast after this fragment's own buy-list parse and
                    // reloads for any other.
                    if (!notHandleGotPurchase) {
                        getDataFromFragment(true, false, false);
                    } else
                        notHandleGotPurchase = false;
                    break;

            }
        }
    }

    /**
     * Reloads local data at once, then asks the server, subject to the needSendRequest check.
     */
    private void onQuitViewer() {
        //重新加载数据
        getDataFromFragment(true, false, false);
        //获取书籍数据
        getDataFromServer(true);
    }

    private void alipay(int bookId, int type, String bookName, String bookPrice, String bookCompanyShortName, String bookIdentifier, int bookshelfId, String bookCover) {
        mActivity.alipay(bookId, type, bookName, bookPrice, bookCompanyShortName, bookIdentifier, bookshelfId, bookCover);
    }

    private void login() {
        mActivity.thirdLogin();
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // Keyed by holder, so each holder restores its own pager page.
        pagePositionArray.put(holderPosition, pagerPosition);
    }

    @Override
    public void onClickToPay(int itemId, int type, String itemName, String payCost, String companyIdentifier, String identifier, int companyId, String cover) {
        alipay(itemId, type, itemName, payCost, companyIdentifier, identifier, companyId, cover);
    }

    @Override
    public void onClickToLogin() {
        login();
    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onOpenSeriesDetail(Series s) {

    }

    @Override
    public void onBigListSlideViewPagerPageChange(int viewpagerPosition, int holderPosition, int pagePosition) {
        // The inner array for a holder is created on its first page change and reused afterwards.
        SparseIntArray sparseIntArray = slidePagerPositionArray.get(holderPosition);
        if (sparseIntArray == null) {
            sparseIntArray = new SparseIntArray();
            slidePagerPositionArray.put(holderPosition, sparseIntArray);
        }
        sparseIntArray.put(pagePosition, viewpagerPosition);
    }

    private void refreshRVData(boolean whetherClearPosition, boolean whetherScrollRV) {
        // Hands the adapter the current channel list; whether saved positions are cleared is up to
        // the adapter's flag handling.
        adapter.refreshData(channels, whetherClearPosition);
        if (whetherScrollRV)
            rv.scrollToPosition(rvLastPosition);
    }

    /**
     * 设置单本背景
     */
    private void setBlurBgAtSingleBook() {
        // The cover URL is built with size argument 3. A blurred bitmap already held by the data
        // fragment for that URL is used directly; otherwise DecodeBlurTask starts the lookup
        // chain: blurred file on disk, original in memory, original on disk, then the network.
        if (isSingleBook) {
            Book b = getSingleBookFromChannel();
            if (b != null) {
                final String url = ImageTool.getBookCoverUrl(b.companyIdentifier, b.identifier, b.cover, 3);
                Bitmap singleBlurBitmap = mActivity.getDataFragment().getSingleBlurBitmap(url);
                if (singleBlurBitmap != null) {
                    setSingleBg(singleBlurBitmap);
                } else {
                    new DecodeBlurTask(url).executeOnExecutor(MyApplication.instance.executorService);
                }
            }
        }
    }

    private void setSingleBg(Bitmap singleBlurBitmap) {
        if (singleBg != null) singleBg.setImageBitmap(singleBlurBitmap);
    }

    /**
     * 单本，书籍未下载完成时开始单本下载
     */
    private void checkDownloadAtSingleBook() {
        if (isSingleBook) {
            Book b = getSingleBookFromChannel();
            // Starts a download only when dStatus is not 3 and payed equals 2. This runs on every
            // "action_return_book_set_data".
            if (b != null && b.dStatus != 3 && b.payed == 2) {
                downloadBook(b.id);
            }
        }
    }

    /**
     * Returns the first book of the first series of the first channel, or null when channels is
     * null or any of these lists is empty.
     */
    private Book getSingleBookFromChannel() {
        Book b = null;
        if (channels != null && !channels.isEmpty()) {
            Channel c = channels.get(0);
            if (!c.seriesList.isEmpty()) {
                Series s = c.seriesList.get(0);
                if (!s.mBooks.isEmpty()) {
                    b = s.mBooks.get(0);
                }
            }
        }
        return b;
    }

    private void downloadBook(int bookId) {
        BookViewerWorker.getInstance().downloadBook(bookId);
    }

    private void getOriBitmapFromMemCache(String url) {
        // The memory cache key is the MD5 of the URL. On a hit the original is blurred at once; on
        // a miss it is decoded from disk.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));
        if (bitmapFromCache != null) {
            new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmapFromCache);
        } else {
            new DecodeOriBitmapTask(url).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    private void getOriBitmapFromUrl(final String url, final String key) {
        // Decodes at most the screen's short by long pixel size, center-cropped to ARGB_8888. On
        // success it caches the original in memory and on disk under the same key, then blurs it.
        // Errors are ignored, so the background stays as it was.
        ImageRequest imageRequest = new ImageRequest(url
                , new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, response);
                MyApplication.instance.mDiskCache.putBitmap(key, response);
                new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, response);
            }
        }, MyApplication.instance.windowShortPixels, MyApplication.instance.windowLongPixels, ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApplication.instance.mRequestQueue.add(imageRequest);
    }

    /**
     * Reads the original cover from disk on a background thread; onPostExecute runs on the main
     * thread and either blurs the result or falls back to the network.
     */
    class DecodeOriBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        private final String url;
        /**
         * MD5 of the URL, computed once here and equal to the key recomputed in doInBackground and
         * onPostExecute.
         */
        private final String key;

        public DecodeOriBitmapTask(String url) {
            this.url = url;
            this.key = VVPMD5.md5(url);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);
                new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmap);
            } else {
                getOriBitmapFromUrl(url, key);
            }
        }
    }

    /**
     * Blurs the given original and stores the result both in the data fragment and on disk under
     * the MD5 plus ".blur", which DecodeBlurTask reads first next time.
     */
    class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

        private final String url;

        public BlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap bitmap = ImageTool.doBlur(params[0], 30, 4);

            if (bitmap != null) {
                String blurKey = VVPMD5.md5(url) + ".blur";
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);
                MyApplication.instance.mDiskCache.putBitmap(blurKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only a non-null blur result changes the background.
            if (bitmap != null)
                setSingleBg(bitmap);
        }
    }

    /**
     * Looks for a blurred cover already on disk. An empty URL skips the read and returns null,
     * which moves on to the memory cache.
     */
    class DecodeBlurTask extends AsyncTask<Void, Void, Bitmap> {

        private final String url;

        public DecodeBlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bt = null;
            String blurKey = VVPMD5.md5(url) + ".blur";
            if (!TextUtils.isEmpty(url)) {
                bt = MyApplication.instance.mDiskCache.getImageSync(blurKey);
            }
            return bt;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A disk hit is also stored in the data fragment, so setBlurBgAtSingleBook can use
                // it directly next time.
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);
                setSingleBg(bitmap);
            } else
                getOriBitmapFromMemCache(url);
        }
    }
}

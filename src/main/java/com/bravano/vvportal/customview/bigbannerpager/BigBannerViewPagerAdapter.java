/*
 * Feeds a looping banner ViewPager. With two or more series it reports FAKE_SIZE pages and maps
 * each page to a series index by modulo, so swiping wraps. Each page's cover is looked up in the
 * memory cache, then the disk cache on the shared executor, then fetched with Volley. Every async
 * result is applied only if the ImageView's tag still holds the same URL. In landscape for the
 * book-set app type, a mask and a blurred copy are shown as well; blur tasks are tracked per
 * series index and cancelled when the page is destroyed. Clicks route to
 * BookSetChannelClickListener by series type.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

import java.util.ArrayList;

public class BigBannerViewPagerAdapter extends PagerAdapter implements View.OnClickListener, BlurBitmapTask.BlurBitmapTaskCallback {

    /**
     * Page count reported for two or more series. For example, with 3 series, page 500 maps to
     * index 500 % 3 = 2.
     */
    public static final int FAKE_SIZE = 1000;
    public int HALF_SIZE;//假缓存数量的一半
    public int REAL_SIZE;//数据总数量

    private String channelIdentifier;

    private ArrayList<Series> seriesList = new ArrayList<>();
    /**
     * Indexed in parallel with seriesList; refreshData must supply a cover for every series index,
     * or instantiateItem's get fails.
     */
    private final ArrayList<String> channelCoverList = new ArrayList<>();

    private final LayoutInflater layoutInflater;

    private BookSetChannelClickListener channelClickListener;

    private final Handler mHandler;
    /**
     * Keyed by series index, not page. Looped pages that map to the same index share one entry,
     * and a later put replaces the earlier one.
     */
    private final SparseArray<BlurBitmapTask> blurTaskArray;
    private final SparseArray<ImageView> blurIvArray;

    private final boolean screenIsLand;

    public BigBannerViewPagerAdapter(Context context, BookSetChannelClickListener channelClickListener, boolean screenIsLand) {
        layoutInflater = LayoutInflater.from(context);
        this.channelClickListener = channelClickListener;
        // seriesList is still empty here, so REAL_SIZE and HALF_SIZE stay 0 until refreshData.
        REAL_SIZE = seriesList.size();
        mHandler = new Handler();

        blurTaskArray = new SparseArray<>();
        blurIvArray = new SparseArray<>();

        this.screenIsLand = screenIsLand;

        setHalfSize();
    }

    /**
     * Drops pending handler messages and forgets tasks and views. A blur task still running then
     * finds no ImageView in onBlurFinish and changes nothing.
     */
    public void releaseData() {
        mHandler.removeCallbacksAndMessages(null);
        blurTaskArray.clear();
        blurIvArray.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, page 7 with 3 series shows index 1.
        int realPosition = getRealPosition(position);
        Series series = seriesList.get(realPosition);
        String channelCover = channelCoverList.get(realPosition);

        View view = layoutInflater.inflate(R.layout.fragment_big_banner, container, false);
        getAndSetViews(view, series, channelCover, realPosition);

        container.addView(view);
        return view;
    }

    private void getAndSetViews(View view, Series series, String channelCover, int realPosition) {
        ImageView iv = view.findViewById(R.id.iv_big_banner);
        View mask = view.findViewById(R.id.mask_big_banner);
        ImageView ivBlur = view.findViewById(R.id.iv_big_banner_blur);

        // The URL is stored as a tag on both image views. Each async callback compares against
        // this tag to see whether the view still wants that image.
        String coverUrl = ImageTool.getChannelCoverUrl(true, screenIsLand, series.companyIdentifier, channelIdentifier, series.identifier, channelCover);

        iv.setOnClickListener(this);

        iv.setTag(R.id.book_set_goods_obj, series);
        iv.setTag(R.id.book_set_goods_channel_cover, coverUrl);

        if (ivBlur != null) {
            ivBlur.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        }

        setImage(iv, coverUrl, mask, ivBlur, realPosition);
    }

    private void setImage(ImageView iv, String coverUrl, View mask, ImageView ivBlur, int realPosition) {
        // Memory cache entries are keyed by the MD5 of the URL; a hit is applied synchronously,
        // with no task.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
        if (bitmapFromCache != null) {
            iv.setImageBitmap(bitmapFromCache);
            setBigBannerMaskAndBlur(bitmapFromCache, iv, mask, ivBlur, coverUrl, realPosition);
        } else {
            // On a memory miss, the disk cache is read off the main thread; a null result there
            // falls through to the network in onPostExecute.
            new GetBitmapFromDistTask(coverUrl, realPosition, iv, ivBlur, mask).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    class GetBitmapFromDistTask extends AsyncTask<String, Void, Bitmap> {

        private final String url;
        private final int realPosition;
        private final ImageView ivBlur, iv;
        private final View mask;

        public GetBitmapFromDistTask(String url, int realPosition, ImageView iv, ImageView ivBlur, View mask) {
            this.url = url;
            this.realPosition = realPosition;
            this.ivBlur = ivBlur;
            this.iv = iv;
            this.mask = mask;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null) {
                // A disk hit is promoted to the memory cache so the next bind of this URL is
                // synchronous.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);

                if (iv != null) {
                    String coverUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);

                    // Skips the update if the view has since been bound to another URL.
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        iv.setImageBitmap(bitmap);
                    }
                }

                if (ivBlur != null) {
                    String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);

                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        setBigBannerMaskAndBlur(bitmap, iv, mask, ivBlur, coverUrl, realPosition);
                    }
                }
            } else {
                // Disk miss: the image is requested over the network with the same views and
                // index.
                getBitmapFromNet(iv, url, mask, ivBlur, realPosition);
            }
        }
    }

    private void getBitmapFromNet(ImageView iv, String coverUrl, View mask, ImageView ivBlur, int realPosition) {
        // Volley is given 0 for maximum width and height, so the bitmap is not downscaled, and
        // ARGB_8888. Both caches are written even if the view no longer wants this URL.
        ImageRequest request = new ImageRequest(coverUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl), response);
                MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(coverUrl), response);

                String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                    iv.setImageBitmap(response);
                    setBigBannerMaskAndBlur(response, iv, mask, ivBlur, coverUrl, realPosition);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                    // On failure the cover becomes white, and passing a null bitmap makes the blur
                    // view white too.
                    iv.setImageResource(R.color.white);
                    setBigBannerMaskAndBlur(null, iv, mask, ivBlur, coverUrl, realPosition);
                }
            }
        });

        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * Landscape in the book-set app type shows the mask and a blur whose cache key is the MD5 of
     * the URL plus ".blur". Any other case hides both and clears the cover's margins, which
     * assumes its parent is a RelativeLayout. Layouts without a mask or blur view return early in
     * landscape.
     */
    private void setBigBannerMaskAndBlur(Bitmap bitmap, ImageView iv, View mask, ImageView ivBlur, String coverUrl, int realPosition) {
        if (screenIsLand && MyApplication.instance.appInfo.appType == Const.APP_TYPE_BOOK_SET) {
            if (mask == null || ivBlur == null) {
                return;
            }

            mask.setVisibility(View.VISIBLE);
            ivBlur.setVisibility(View.VISIBLE);

            Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl + ".blur"));
            if (bitmapFromCache == null) {
                if (bitmap == null) {
                    ivBlur.setImageResource(R.color.white);
                } else {
                    // The view is recorded by series index so onBlurFinish can find it, and the
                    // task so destroyItem can cancel it.
                    blurIvArray.put(realPosition, ivBlur);
                    BlurBitmapTask blurBitmapTask = new BlurBitmapTask(realPosition, coverUrl, BigBannerViewPagerAdapter.this);
                    blurTaskArray.put(realPosition, blurBitmapTask);
                    blurBitmapTask.executeOnExecutor(MyApplication.instance.executorService, 10, 2, bitmap);
                }
            } else {
                ivBlur.setImageBitmap(bitmapFromCache);
            }
        } else {
            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.GONE);
                ivBlur.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBlurFinish(final int realPosition, final String url, final Bitmap blur) {
        // Looks up the view by series index. The task's URL must still match the view's tag,
        // otherwise the blur view is set to white. The blurred bitmap is cached only when it is
        // applied.
        ImageView ivBlur = blurIvArray.get(realPosition);
        if (ivBlur != null) {
            String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
            if (blur != null && !TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                ivBlur.setImageBitmap(blur);
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".blur"), blur);
            } else {
                ivBlur.setImageResource(R.color.white);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = getRealPosition(position);

        // Blur tasks start only in landscape, so only then is there anything to cancel or forget.
        if (screenIsLand) {
            BlurBitmapTask blurBitmapTask = blurTaskArray.get(realPosition);
            if (blurBitmapTask != null) {
                blurBitmapTask.cancel(true);
            }

            blurTaskArray.delete(realPosition);
            blurIvArray.delete(realPosition);
        }

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so refreshData
        // replaces pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = seriesList.size();
        // With zero or one series there is no looping; for example, one series gives exactly one
        // page.
        if (size == 0 || size == 1) {
            return size;
        } else {
            return FAKE_SIZE;
        }
    }

    private void setHalfSize() {
        // HALF_SIZE is 500 once any series exists, giving callers a middle starting page with room
        // to swipe both ways.
        if (REAL_SIZE == 0) {
            HALF_SIZE = 0;
        } else {
            HALF_SIZE = FAKE_SIZE / 2;
        }
    }

    public int getRealCount() {
        return seriesList.size();
    }

    public int getRealPosition(int position) {
        // For example, with REAL_SIZE 4, page 502 gives index 2; with zero or one series, every
        // page gives 0.
        return (REAL_SIZE == 0) ? 0 : ((REAL_SIZE == 1) ? 0 : position % REAL_SIZE);
    }

    public void refreshData(ArrayList<Series> mSeries, ArrayList<String> channelCoverList, String channelIdentifier) {
        // Null or empty input is ignored, so the previous data and pages stay as they were.
        if (mSeries == null || mSeries.isEmpty()) {
            return;
        }

        this.channelIdentifier = channelIdentifier;

        this.seriesList.clear();
        this.seriesList.addAll(mSeries);

        this.channelCoverList.clear();
        this.channelCoverList.addAll(channelCoverList);

        REAL_SIZE = mSeries.size();
        setHalfSize();

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            btnActionClick(v);
        }
    }

    private void btnActionClick(View v) {
        // The series was attached as a tag in getAndSetViews; a view without one does nothing.
        Series series = (Series) v.getTag(R.id.book_set_goods_obj);
        if (series != null) {
            int type = series.type;
            // Type 11 opens series.url. For other types, app type 3 opens the series detail.
            // Otherwise, types 7 and 13 go to payment only when sellStatus is 2 and payed is 1,
            // and every other combination does nothing.
            if (type == 11) {
                openUrl(series);
            } else {
                int appType = MyApplication.instance.appInfo.appType;
                if (appType == 3) {
                    channelClickListener.onOpenSeriesDetail(series);
                } else if (type == 7 || type == 13) {
                    if (series.sellStatus == 2) {
                        if (series.payed == 1) {
                            alipay(series);
                        }
                    }
                }
            }
        }
    }

    private void alipay(Series series) {
        // Passes the series fields with a fixed 2 as the second argument and the current price as
        // a string.
        channelClickListener.onClickToPay(series.id, 2, series.name,
                String.valueOf(series.curPrice), series.companyIdentifier, series.identifier, series.companyId, series.thumb);
    }

    private void openUrl(Series series) {
        channelClickListener.onClickToUrl(series.url);
    }
}

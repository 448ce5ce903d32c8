/*
 * Builds the book-set home page as a vertical list of channels, each shown by a holder chosen from
 * the channel's type and, for list channels, its show type. The constructor computes the big-cover
 * size once from screen pixels and resources. In single-book mode it also pads the pull-refresh
 * list so the cover sits centered vertically. getItemViewType maps each channel to a view type,
 * onCreateViewHolder builds the matching holder with precomputed sizes, and onBindViewHolder
 * passes it the channel and the saved page index from maps the caller owns. Banner holders are
 * tracked while attached so their galleries can be started, stopped and released together.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSlideHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSpreadHolder;
import com.bravano.vvportal.tools.DeviceInfoTool;

import java.util.ArrayList;

public class HomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater layoutInflater;
    private ArrayList<Channel> channelList;
    private final Activity activity;
    private boolean isSingleBook;
    private final boolean screenIsLand;

    private BookSetChannelClickListener channelClickListener;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final PullRefreshRecyclerView ptr;

    private float bigCoverIvRealHeight; //封面图实际高度
    private float bigCoverIvRealWidth; //封面图实际宽度
    private float bigCoverVpRealHeight; //封面图viewpager实际高度

    /**
     * Maps adapter position to a saved page index. The caller passes it in and shares it, so a
     * saved index outlives holder recycling and is cleared only by refreshData with
     * resetPagePosition.
     */
    private final SparseIntArray pagePositionArray;

    /**
     * Maps adapter position to a per-row SparseIntArray that slide holders use to remember inner
     * pager positions; each entry is created on the first bind of its position.
     */
    private final SparseArray<SparseIntArray> slideViewPagerPositionArray;

    private BookSetListSlideHolder.ListSlideViewPagerListener listSlideViewPagerListener;

    /**
     * Banner holders currently attached to the window, added and removed by the attach and detach
     * callbacks.
     */
    private ArrayList<BigBannerHolder> bannerList;

    /**
     * TYPE_NONE marks the placeholder row shown when there are no channels.
     */
    private static final int TYPE_NONE = -1;
    private static final int TYPE_BIG_COVER = 5;
    private static final int TYPE_BIG_IMG = 6;
    private static final int TYPE_BIG_BANNER = 7;
    /**
     * TYPE_BIG_LIST and TYPE_SMALL_LIST are raw channel types. setListType replaces them with one
     * of the composite types below according to the channel's showType.
     */
    private static final int TYPE_BIG_LIST = 8;
    private static final int TYPE_SMALL_LIST = 9;
    private static final int TYPE_BIG_LIST_SPREAD_SINGLE = 801;
    private static final int TYPE_BIG_LIST_SPREAD_MULTI = 802;
    private static final int TYPE_BIG_LIST_SLIDE_SINGLE = 803;
    private static final int TYPE_BIG_LIST_SLIDE_MULTI = 804;
    private static final int TYPE_SMALL_LIST_SPREAD_SINGLE = 901;
    private static final int TYPE_SMALL_LIST_SPREAD_MULTI = 902;
    private static final int TYPE_SMALL_LIST_SLIDE_SINGLE = 903;
    private static final int TYPE_SMALL_LIST_SLIDE_MULTI = 904;

    /**
     * Values of Channel.showType that setListType reads.
     */
    private static final int SHOW_TYPE_SPREAD_SINGLE = 1;
    private static final int SHOW_TYPE_SLIDE_SINGLE = 2;
    private static final int SHOW_TYPE_SPREAD_MULTI = 3;
    private static final int SHOW_TYPE_SLIDE_MULTI = 4;

    public HomePageAdapter(Activity activity, PullRefreshRecyclerView ptr, boolean screenIsLand, boolean isSingleBook,
                           SparseIntArray pagePositionArray, SparseArray<SparseIntArray> slideViewPagerPositionArray,
                           BookSetChannelPageChangeListener channelPageSelectedListener,
                           BookSetChannelClickListener channelClickListener,
                           BookSetListSlideHolder.ListSlideViewPagerListener pvPageListener) {
        this.activity = activity;
        this.ptr = ptr;
        this.screenIsLand = screenIsLand;
        this.isSingleBook = isSingleBook;
        this.layoutInflater = LayoutInflater.from(activity);
        this.pagePositionArray = pagePositionArray;
        this.slideViewPagerPositionArray = slideViewPagerPositionArray;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.listSlideViewPagerListener = pvPageListener;

        bannerList = new ArrayList<>();
        channelList = new ArrayList<>();

        // calculateBigCoverSize must run before setSingleBookBigCoverPadding, because the padding
        // is computed from bigCoverVpRealHeight, which is still 0 until then.
        Resources resources = activity.getResources();
        calculateBigCoverSize(resources);
        setSingleBookBigCoverPadding();
    }

    private void setSingleBookBigCoverPadding() {
        if(isSingleBook) {
            // Uses the vertical screen extent: the short side in landscape and the long side in
            // portrait. Example: a long side of 1920 and a cover pager height of 1200 give (1920 -
            // 1200) / 2 = 360 pixels of padding.
            int height = screenIsLand ? MyApplication.instance.windowShortPixels : MyApplication.instance.windowLongPixels;
            int padding = (int) ((height - bigCoverVpRealHeight) / 2);
            ptr.changeRVPadding(padding);
        }
    }

    public void startGallery() {
        // Null entries are skipped; the list holds only banners currently attached.
        for(BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.startGallery();
            }
        }
    }

    public void stopGallery() {
        for(BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.stopGallery();
            }
        }
    }

    /**
     * Releases each tracked banner's adapter data, then forgets all holders, so startGallery does
     * nothing until new banners attach.
     */
    public void releaseBigBannerData() {
        for(BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null) {
                bigBannerHolder.releaseAdapterData();
            }
        }

        bannerList.clear();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            // Stops the gallery as soon as a banner leaves the window and drops it, so
            // startGallery never restarts an off-screen banner.
            bigBannerHolder.stopGallery();

            bannerList.remove(bigBannerHolder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            // Starts the gallery on attach and tracks the banner so that stopGallery and
            // releaseBigBannerData reach it.
            bigBannerHolder.startGallery();

            bannerList.add(bigBannerHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_BIG_COVER:
                View coverView = layoutInflater.inflate(R.layout.holder_big_cover, parent, false);
                holder = new BigCoverHolder(coverView, activity, isSingleBook, channelPageSelectedListener,
                        channelClickListener, bigCoverIvRealHeight, bigCoverIvRealWidth, bigCoverVpRealHeight);
                break;
            case TYPE_BIG_IMG:
                View imgView = layoutInflater.inflate(R.layout.holder_big_img, parent, false);
                holder = new BigImgHolder(imgView, activity, channelPageSelectedListener, channelClickListener);
                break;
            case TYPE_BIG_BANNER:
                View bannerView = layoutInflater.inflate(R.layout.holder_big_banner, parent, false);
                holder = new BigBannerHolder(bannerView, activity, channelPageSelectedListener, channelClickListener, screenIsLand);
                break;
            // The eight list types share two builders: the first flag picks big or small, and the
            // second picks single or multi series.
            case TYPE_BIG_LIST_SPREAD_SINGLE:
                holder = getListSpreadHolder(parent, true, true, screenIsLand);
                break;
            case TYPE_BIG_LIST_SPREAD_MULTI:
                holder = getListSpreadHolder(parent, true, false, screenIsLand);
                break;
            case TYPE_BIG_LIST_SLIDE_SINGLE:
                holder = getListSlideHolder(parent, true, true, screenIsLand);
                break;
            case TYPE_BIG_LIST_SLIDE_MULTI:
                holder = getListSlideHolder(parent, true, false, screenIsLand);
                break;
            case TYPE_SMALL_LIST_SPREAD_SINGLE:
                holder = getListSpreadHolder(parent, false, true, screenIsLand);
                break;
            case TYPE_SMALL_LIST_SPREAD_MULTI:
                holder = getListSpreadHolder(parent, false, false, screenIsLand);
                break;
            case TYPE_SMALL_LIST_SLIDE_SINGLE:
                holder = getListSlideHolder(parent, false, true, screenIsLand);
                break;
            case TYPE_SMALL_LIST_SLIDE_MULTI:
                holder = getListSlideHolder(parent, false, false, screenIsLand);
                break;
            case TYPE_NONE:
                View view = layoutInflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new ChannelNoneHolder(view);
                break;
        }

        return holder;
    }

    private RecyclerView.ViewHolder getListSlideHolder(ViewGroup parent, boolean isBig, boolean singleSeries, boolean screenIsLand) {
        View view = layoutInflater.inflate(R.layout.holder_book_set_list_slide, parent, false);
        int spanCount = getSpanCount(screenIsLand, isBig);
        float[] imgSize;

        if(isBig) {
            imgSize = getBigListIVSize(screenIsLand);
        } else {
            // Small lists get a zero image size; only big lists size their images from the screen.
            imgSize = new float[] {0.0f, 0.0f};
        }

        int itemHeight = getListItemHeight(isBig, imgSize);

        int rvOrVPMarginB = getRVOrVPMarginB(isBig);

        return new BookSetListSlideHolder(view, activity, singleSeries,
                screenIsLand, isBig, spanCount, channelPageSelectedListener,
                channelClickListener, listSlideViewPagerListener,
                itemHeight, imgSize, rvOrVPMarginB);
    }

    private RecyclerView.ViewHolder getListSpreadHolder(ViewGroup parent, boolean isBig, boolean singleSeries, boolean screenIsLand) {
        View view = layoutInflater.inflate(R.layout.holder_book_set_list_spread, parent, false);
        int spanCount = getSpanCount(screenIsLand, isBig);
        float[] imgSize;

        if(isBig) {
            imgSize = getBigListIVSize(screenIsLand);
        } else {
            imgSize = new float[] {0.0f, 0.0f};
        }

        int itemHeight = getListItemHeight(isBig, imgSize);

        int rvOrVPMarginB = getRVOrVPMarginB(isBig);

        // The spread holder also receives this adapter.
        return new BookSetListSpreadHolder(this, view, activity, singleSeries,
                screenIsLand, isBig, spanCount, channelPageSelectedListener,
                channelClickListener, itemHeight, imgSize, rvOrVPMarginB);
    }

    /**
     * Pads use 3 columns in landscape and 2 in portrait whatever the list size. Phones use 2 for
     * big lists and 1 for small lists.
     */
    private int getSpanCount(boolean screenIsLand, boolean isBig) {
        int spanCount;

        if(MyApplication.instance.isPad) {
            spanCount = screenIsLand ? 3 : 2;
        } else {
            spanCount = isBig ? 2 : 1;
        }

        return spanCount;
    }

    /**
     * 图片的宽高
     * @return [width, height]
     */
    private float[] getBigListIVSize(boolean screenIsLand) {
        float total;
        float imgMarginW;
        float imgMarginT;

        float middleMargin = activity.getResources().getDimension(R.dimen.big_list_middle_margin);
        imgMarginW = activity.getResources().getDimension(R.dimen.book_set_item_margin_l_with_shadow);
        imgMarginT = activity.getResources().getDimension(R.dimen.counter_card_shadow_l_book_set);

        if(screenIsLand) {
            // Landscape fits three images across the long side, minus three middle margins, the
            // side margins and the shadows of three cards on both sides. Example with long side
            // 1920, middle margin 10, side margin 8 and shadow 4: (1920 - 30 - 16 - 24) / 3 ≈
            // 616.7 pixels wide.
            total = (MyApplication.instance.windowLongPixels - middleMargin * 3 - imgMarginW * 2 - (imgMarginT * 3) * 2) / 3;
        } else {
            // Portrait fits two images across the short side. Example with short side 1080 and the
            // same margins: (1080 - 10 - 16 - 16) / 2 = 519 pixels wide.
            total = (MyApplication.instance.windowShortPixels - middleMargin - imgMarginW * 2 - imgMarginT * 2 * 2)/ 2;
        }

        // The height is 1.33 times the width, so 519 wide gives about 690.3 high.
        float imgH = total * 1.33f;

        return new float[] {total, imgH};
    }

    private int getListItemHeight(boolean isBig, float[] imgSize) {
        float counterH;
        Resources res = activity.getResources();
        float bottomH = getShadowBAtLollipop(res, isBig);

        if(isBig) {
            // A big item is its fixed height without the image, plus the image height, minus the
            // top shadow twice. A small item is a fixed height minus the shadow once. The float
            // result is truncated to int.
            counterH = res.getDimension(R.dimen.big_list_item_height_without_iv) + imgSize[1] - bottomH * 2;
        } else {
            counterH = res.getDimension(R.dimen.small_list_item_height) - bottomH;
        }

        return (int) counterH;
    }

    //lollipop下阴影
    private float getShadowBAtLollipop(Resources res, boolean isBig) {
        float lollipopShadow;

        // Before Lollipop the shadow is 0, so item heights are not reduced. Pads use the book-set
        // shadow for small lists too; only small lists on phones use the lollipop-specific
        // dimension.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isBig) {
                lollipopShadow = res.getDimension(R.dimen.counter_card_shadow_t_book_set);
            } else {
                if(MyApplication.instance.isPad)
                    lollipopShadow = res.getDimension(R.dimen.counter_card_shadow_t_book_set);
                else
                    lollipopShadow = res.getDimension(R.dimen.lollipop_counter_card_shadow_t_book_set);
            }
        } else {
            lollipopShadow = 0;
        }

        return lollipopShadow;
    }

    private int getRVOrVPMarginB(boolean isBig) {
        int rvOrVPBottom;

        if(isBig) {
            // The cast truncates the dimension to whole pixels.
            rvOrVPBottom = (int) activity.getResources().getDimension(R.dimen.counter_card_shadow_t_book_set);
        } else {
            rvOrVPBottom = (int) activity.getResources().getDimension(R.dimen.small_list_counter_shadow_margin_b);
        }

        return rvOrVPBottom;
    }

    /**
     * 对应屏幕方向，计算封面的宽度高度
     */
    private void calculateBigCoverSize(Resources resources) {
        //封面图目标高度
        float coverH = resources.getDimension(R.dimen.iv_big_cover_height);
        //封面图目标宽度
        float coverW = resources.getDimension(R.dimen.iv_big_cover_width);
        //封面水平边距
        float coverM = resources.getDimension(R.dimen.book_set_item_margin_l);

        //只考虑封面图与底下阅读按钮的边距
        float coverBottomM;//封面图与底部阅读按钮的距离
        if(MyApplication.instance.isPad) {
            coverBottomM = resources.getDimension(R.dimen.book_set_item_margin_with_shadow);
        } else {
            coverBottomM = resources.getDimension(R.dimen.book_set_item_margin_b_with_shadow);
        }

        // ratio is height over width, so below height = width × ratio and width = height / ratio.
        float ratio = coverH / coverW;//封面比例

        setRealWidthAndHeight(resources, coverH, coverW, coverM, coverBottomM, ratio);

        float coverVpTB = resources.getDimension(R.dimen.counter_card_shadow_t_book_set);

        // On pads the cover pager is the image plus top and bottom shadow. On phones it also
        // includes the action button and the gap above it.
        if(MyApplication.instance.isPad) {
            bigCoverVpRealHeight = bigCoverIvRealHeight + coverVpTB * 2;
        } else {
            float btnSide = resources.getDimension(R.dimen.btn_book_set_action_size);
            bigCoverVpRealHeight = bigCoverIvRealHeight + coverVpTB * 2 + btnSide + coverBottomM;
        }
    }

    private void setRealWidthAndHeight(Resources resources, float coverH, float coverW, float coverM, float coverBottomM, float ratio) {
        if(!MyApplication.instance.isPad) {// 手机
            // On a phone the cover spans the short side minus both horizontal margins. For example
            // 1080 - 2 × 16 = 1048 wide, which with ratio 1.4 gives 1467.2 high.
            bigCoverIvRealWidth = MyApplication.instance.windowShortPixels - (coverM * 2);
            bigCoverIvRealHeight = bigCoverIvRealWidth * ratio;
        } else {// pad
            // The pad branches read the orientation from DeviceInfoTool, not from the screenIsLand
            // flag passed to the constructor.
            if(!DeviceInfoTool.screenIsLand()) {// pad竖屏
                float btnSide = resources.getDimension(R.dimen.btn_book_set_action_size);
                // In pad portrait, each side loses one button width plus twice the button gap.
                bigCoverIvRealWidth = MyApplication.instance.windowShortPixels - (coverBottomM * 2 + btnSide) * 2;
                bigCoverIvRealHeight = bigCoverIvRealWidth * ratio;
            } else {// pad横屏
                //pad横屏状态，频道封面图高度 = windowShortPixels - 320 - 阅读按钮与封面距离
                bigCoverIvRealHeight = MyApplication.instance.windowShortPixels - 320 - coverBottomM;
                // In pad landscape the height is fixed first and the width follows from the ratio.
                bigCoverIvRealWidth = bigCoverIvRealHeight / ratio;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder row is bound without a channel because channelList is empty then.
        if(holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
        } else {
            Channel channel = channelList.get(position);
            // SparseIntArray.get returns 0 for a position with no saved page, so an unsaved row
            // starts on its first page.
            Integer pagePosition = pagePositionArray.get(position);

            if(holder instanceof BigCoverHolder) {
                ((BigCoverHolder) holder).bindModel(position, channel, pagePosition);
            } else if(holder instanceof BigImgHolder) {
                ((BigImgHolder) holder).bindModel(position, channel, pagePosition);
            } else if(holder instanceof BigBannerHolder) {
                ((BigBannerHolder) holder).bindModel(position, channel, pagePosition);
            } else if(holder instanceof BookSetListSpreadHolder) {
                ((BookSetListSpreadHolder) holder).bindModel(position, channel, pagePosition);
            } else if(holder instanceof BookSetListSlideHolder) {
                SparseIntArray viewPagerPositionArray = slideViewPagerPositionArray.get(position);

                // Created lazily and stored in the shared map, so a recycled slide holder that
                // rebinds this position gets the same inner positions back.
                if(viewPagerPositionArray == null) {
                    viewPagerPositionArray = new SparseIntArray();
                    slideViewPagerPositionArray.put(position, viewPagerPositionArray);
                }

                ((BookSetListSlideHolder) holder).bindModel(position, channel, pagePosition, viewPagerPositionArray);
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = channelList.size();
        // An empty channel list still reports one row so the placeholder can show.
        return size == 0 ? 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        if(channelList.size() == 0) {
            type = TYPE_NONE;
        } else {
            Channel channel = getItem(position);
            // Non-list types pass through unchanged, and list types are refined by setListType.
            // Example: type 8 with showType 3 becomes 802, a big spread multi-series list.
            type = channel.type;

            type = setListType(channel, type);
        }

        return type;
    }

    /**
     * Only types 8 and 9 with a showType of 1 to 4 are remapped; every other combination is
     * returned as given.
     */
    private int setListType(Channel channel, int type) {
        if(type == TYPE_BIG_LIST) {
            switch (channel.showType) {
                case SHOW_TYPE_SPREAD_SINGLE:
                    type = TYPE_BIG_LIST_SPREAD_SINGLE;
                    break;
                case SHOW_TYPE_SLIDE_SINGLE:
                    type = TYPE_BIG_LIST_SLIDE_SINGLE;
                    break;
                case SHOW_TYPE_SPREAD_MULTI:
                    type = TYPE_BIG_LIST_SPREAD_MULTI;
                    break;
                case SHOW_TYPE_SLIDE_MULTI:
                    type = TYPE_BIG_LIST_SLIDE_MULTI;
                    break;
            }
        } else if(type == TYPE_SMALL_LIST) {
            switch (channel.showType) {
                case SHOW_TYPE_SPREAD_SINGLE:
                    type = TYPE_SMALL_LIST_SPREAD_SINGLE;
                    break;
                case SHOW_TYPE_SLIDE_SINGLE:
                    type = TYPE_SMALL_LIST_SLIDE_SINGLE;
                    break;
                case SHOW_TYPE_SPREAD_MULTI:
                    type = TYPE_SMALL_LIST_SPREAD_MULTI;
                    break;
                case SHOW_TYPE_SLIDE_MULTI:
                    type = TYPE_SMALL_LIST_SLIDE_MULTI;
                    break;
            }
        }
        return type;
    }

    private Channel getItem(int position) {
        return channelList.get(position);
    }

    public void refreshData(ArrayList<Channel> list, boolean resetPagePosition) {
        // Null or empty input is ignored, leaving the current channels and saved positions
        // untouched.
        if(list != null && !list.isEmpty()) {
            if(resetPagePosition) {
                // Saved positions are cleared only on request, so a refresh that keeps the layout
                // can keep each row on its page.
                pagePositionArray.clear();
                slideViewPagerPositionArray.clear();
            }

            channelList.clear();

            // Single-book mode keeps only the first channel of the new list.
            if(isSingleBook) {
                channelList.add(list.get(0));
            } else {
                channelList.addAll(list);
            }

            notifyDataSetChanged();
        }
    }
}

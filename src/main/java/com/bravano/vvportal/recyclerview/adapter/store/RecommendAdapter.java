/*
 * Builds the recommendation page from a list of Channel entries, each drawn as one of four banner
 * styles chosen by the channel's type field, with a single placeholder row until any channels
 * arrive. onCreateViewHolder picks a layout per type, with separate pad and phone layouts for the
 * normal and small banners, and wires the constructor's listeners into each holder.
 * BigBannerHolder instances are tracked in bannerList while attached to the window, so the owner
 * can start, stop or release all their galleries at once. holderPositionList is supplied by the
 * caller and read per position while binding.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSmallHolder;
import com.bravano.vvportal.tools.DeviceInfoTool;

import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the view type while no channels are loaded and as the previous type for the first
     * row; the public banner types 1 to 4 are the values Channel.type is matched against.
     */
    private static final int TYPE_NONE = -1;
    public static final int TYPE_BANNER_LARGE = 1;
    public static final int TYPE_BANNER_NORMAL = 2;
    public static final int TYPE_BANNER_SMALL = 3;
    public static final int TYPE_BANNER_SLIDER = 4;

    private final Context context;
    private final PullRefreshRecyclerView ptr;
    private ArrayList<Channel> channelList;
    /**
     * Big banner holders now attached to the window; filled by onViewAttachedToWindow and emptied
     * by onViewDetachedFromWindow or releaseBigBannerData.
     */
    private final ArrayList<BigBannerHolder> bannerList;
    private LayoutInflater inflater;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    /**
     * Caller-owned map from adapter position to the int passed to BigBannerHolder.bindModel; a
     * position with no entry reads as 0.
     */
    private final SparseIntArray holderPositionList;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    private OnBookItemClickListener mOnBookItemClickListener;
    private BannerSmallHolder.OnBannerSmallClickListener mOnBannerSmallClickListener;
    private BannerNormalHolder.OnBannerNormalClickListener mOnBannerNormalClickListener;

    public RecommendAdapter(Context context,
                            PullRefreshRecyclerView ptr,
                            SparseIntArray holderPositionList,
                            BookSetChannelPageChangeListener channelPageSelectedListener,
                            BookSetChannelClickListener channelClickListener,
                            OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener,
                            OnBookItemClickListener mOnBookItemClickListener,
                            BannerSmallHolder.OnBannerSmallClickListener mOnBannerSmallClickListener,
                            BannerNormalHolder.OnBannerNormalClickListener mOnBannerNormalClickListener) {
        this.context = context;
        this.ptr = ptr;
        channelList = new ArrayList<>();
        bannerList = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.holderPositionList = holderPositionList;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.mOnSliderBtnMoreClickListener = mOnSliderBtnMoreClickListener;
        this.mOnBookItemClickListener = mOnBookItemClickListener;
        this.mOnBannerSmallClickListener = mOnBannerSmallClickListener;
        this.mOnBannerNormalClickListener = mOnBannerNormalClickListener;
    }

    /**
     * Only holders currently on screen are in bannerList, so this reaches the visible big banners
     * and not recycled ones.
     */
    public void startGallery() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null)
                bigBannerHolder.startGallery();
        }
    }

    public void stopGallery() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null)
                bigBannerHolder.stopGallery();
        }
    }

    /**
     * Each tracked big banner drops its adapter data and then all are forgotten; holders attached
     * later are added again by onViewAttachedToWindow.
     */
    public void releaseBigBannerData() {
        for (BigBannerHolder bigBannerHolder : bannerList) {
            if (bigBannerHolder != null)
                bigBannerHolder.releaseAdapterData();
        }

        bannerList.clear();
    }

    /**
     * Stopping the gallery on detach and dropping the holder from bannerList means later
     * startGallery calls reach only banners on screen.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            bigBannerHolder.stopGallery();
            bannerList.remove(bigBannerHolder);
        }
    }

    /**
     * Mirrors the detach handler: a big banner resumes its gallery as it comes on screen and joins
     * bannerList so the owner's start and stop calls reach it.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bigBannerHolder = (BigBannerHolder) holder;
            bigBannerHolder.startGallery();
            bannerList.add(bigBannerHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The pad-and-landscape flag is read each time a holder is created, and the holder keeps
        // the value it saw then.
        RecyclerView.ViewHolder vh = null;
        View view;
        //当前app在平板运行，并且处于横屏
        boolean screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        switch (viewType) {
            case TYPE_NONE: {
                view = inflater.inflate(R.layout.holder_channel_none, parent, false);
                vh = new ChannelNoneHolder(view);
                break;
            }

            // Only the big banner receives the context and both channel listeners.
            case TYPE_BANNER_LARGE: {
                view = inflater.inflate(R.layout.holder_big_banner, parent, false);
                vh = new BigBannerHolder(view, context, channelPageSelectedListener, channelClickListener, screenIsLand);
                break;
            }

            case TYPE_BANNER_NORMAL: {
                //不同的banner布局时不一样的
                if (MyApplication.instance.isPad)
                    view = inflater.inflate(R.layout.holder_banner_normal, parent, false);
                else
                    view = inflater.inflate(R.layout.holder_banner_normal_phone, parent, false);

                vh = new BannerNormalHolder(view, screenIsLand);
                ((BannerNormalHolder) vh).setOnBannerNormalClickListener(mOnBannerNormalClickListener);
                break;
            }

            case TYPE_BANNER_SMALL: {
                if (MyApplication.instance.isPad)
                    view = inflater.inflate(R.layout.holder_banner_small, parent, false);
                else
                    view = inflater.inflate(R.layout.holder_banner_small_phone, parent, false);

                vh = new BannerSmallHolder(view, screenIsLand);
                ((BannerSmallHolder) vh).setOnBannerSmallClickListener(mOnBannerSmallClickListener);
                break;
            }

            // The slider takes the book click listener in its constructor and the more-button
            // listener through a setter.
            case TYPE_BANNER_SLIDER: {
                view = inflater.inflate(R.layout.holder_banner_slider, parent, false);
                vh = new BannerSliderHolder(view, mOnBookItemClickListener);
                ((BannerSliderHolder) vh).setOnSliderBtnMoreClickListener(mOnSliderBtnMoreClickListener);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The placeholder row binds nothing from channelList, which is empty whenever it is shown.
        if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();

        } else {
            Channel ch = channelList.get(position);
            // SparseIntArray yields 0 for a missing position; the value is boxed to Integer for
            // BigBannerHolder.
            Integer id = holderPositionList.get(position);

            if (holder instanceof BigBannerHolder) {
                ((BigBannerHolder) holder).bindModel(position, ch, id);

            } else if (holder instanceof BannerNormalHolder) {
                // Normal and small banners also get the type of the channel just above them: a
                // small banner at position 2 after a normal one at 1 gets 2, and the first row
                // gets TYPE_NONE.
                int lastType = getLastType(position);
                ((BannerNormalHolder) holder).bindModel(ch, lastType);

            } else if (holder instanceof BannerSmallHolder) {
                int lastType = getLastType(position);
                ((BannerSmallHolder) holder).bindModel(ch, lastType);

            } else if (holder instanceof BannerSliderHolder) {
                ((BannerSliderHolder) holder).bindModel(ch);
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = channelList.size();
        // An empty list still reports one row so the TYPE_NONE placeholder can show; this has to
        // agree with the empty check in getItemViewType.
        if (size == 0) {
            return 1;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        //如果栏目未加载
        if (channelList.size() == 0) {
            return TYPE_NONE;
        }

        // The channel's own type is the view type, so it has to be one of the TYPE_BANNER
        // constants handled in onCreateViewHolder.
        return getItem(position).type;
    }

    private Channel getItem(int position) {
        return channelList.get(position);
    }

    //获取上一个栏目的类型
    private int getLastType(int position) {
        //如果是第一个元素的话返回-1
        if (position == 0)
            return TYPE_NONE;

        Channel channel = channelList.get(position - 1);
        return channel.type;
    }

    /**
     * Null or empty input leaves the current channels in place; a non-empty list replaces
     * everything and redraws every row.
     */
    public void refreshData(ArrayList<Channel> channels) {
        if (channels != null && !channels.isEmpty()) {
            channelList.clear();
            channelList.addAll(channels);
            notifyDataSetChanged();
        }
    }
}

/*
 * Shows channels as banner slider rows, or a single placeholder row when there are none. For an
 * empty list getItemCount reports one row, getItemViewType gives TYPE_NONE for it, and
 * onCreateViewHolder builds a ChannelNoneHolder. Otherwise each channel gets a BannerSliderHolder
 * bound by position. Both click listeners are passed in when a holder is created, so
 * setClickListener must be called before rows are created.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;

import java.util.ArrayList;

public class DiscoverPopAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ArrayList<Channel> list;

    private OnBookItemClickListener mOnBookItemClickListener;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;

    private static final int TYPE_NONE = 0;
    private static final int TYPE_CHANNEL = 1;

    /**
     * Keeps the caller's list itself when given one, so refreshData's clear and addAll also change
     * that list.
     */
    public DiscoverPopAdapter(Context context, ArrayList<Channel> list) {
        inflater = LayoutInflater.from(context);
        if(list != null) {
            this.list = list;
        } else {
            this.list = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Any type other than TYPE_NONE gets a slider holder with both listeners as they are at
        // this moment; a later setClickListener call does not reach holders already built.
        if(viewType == TYPE_NONE) {
            View view = inflater.inflate(R.layout.holder_channel_none, parent, false);
            vh = new ChannelNoneHolder(view);
        } else {
            View view = inflater.inflate(R.layout.holder_banner_slider, parent, false);
            vh = new BannerSliderHolder(view, mOnBookItemClickListener);
            ((BannerSliderHolder) vh).setOnSliderBtnMoreClickListener(mOnSliderBtnMoreClickListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof BannerSliderHolder) {
            ((BannerSliderHolder) holder).bindModel(list.get(position));
        } else if(holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on the position.
        return list.size() == 0 ? TYPE_NONE : TYPE_CHANNEL;
    }

    @Override
    public int getItemCount() {
        int s = list.size();
        // Example: 0 channels give 1 placeholder row, and 4 channels give 4 rows.
        return s == 0 ? 1 : s;
    }

    public void refreshData(ArrayList<Channel> list) {
        // An empty list is accepted here and switches the view to the placeholder; only null is
        // ignored.
        if(list != null) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void setClickListener(OnBookItemClickListener bookItemClickListener, OnSliderBtnMoreClickListener sliderBtnMoreClickListener) {
        mOnBookItemClickListener = bookItemClickListener;
        mOnSliderBtnMoreClickListener = sliderBtnMoreClickListener;
    }
}

/*
 * Shows the first series of a store channel as a titled, horizontally scrolling row of books with
 * a "more" button. The constructor builds the horizontal list and its BannerSliderItemAdapter once
 * and passes the book click listener on to it. bindModel fills the list from the series' books and
 * remembers the series and the channel name. A tap on "more" reports the series id, identifier and
 * channel name, except for URL-type series, whose list is also left empty.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.adapter.store.BannerSliderItemAdapter;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class BannerSliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final RecyclerView rv;
    private final BannerSliderItemAdapter adapter;
    private final TextView btnMore;
    private final TextView tvTitle;
    /**
     * Set only when the bound channel has at least one series; onClick reads it.
     */
    private Series series;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    private String channelName;

    public BannerSliderHolder(View itemView, OnBookItemClickListener onBookItemClickListener) {
        super(itemView);

        rv = itemView.findViewById(R.id.rv_discover_pop_slider);
        btnMore = itemView.findViewById(R.id.tv_slider_more);
        tvTitle = itemView.findViewById(R.id.tv_slider_title);

        rv.setHasFixedSize(true);
        // Application context is used for both the layout manager and the adapter.
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.instance);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        adapter = new BannerSliderItemAdapter(MyApplication.instance, null);
        adapter.setOnSliderItemClickListener(onBookItemClickListener);
        rv.setAdapter(adapter);

        btnMore.setOnClickListener(this);
    }

    public void bindModel(Channel channel) {
        // An empty seriesList leaves everything from the previous bind, title included.
        if (channel.seriesList.size() != 0) {
            series = channel.seriesList.get(0);
            channelName = channel.name;
            if (series.type == Const.SERIES_TYPE_URL) {
                adapter.clearData();//type 11 时清空数据
            } else {
                adapter.refreshData(series.mBooks);
            }
            // The title is set for URL-type series as well.
            TextTool.setText(tvTitle, channel.name);
        }
    }

    /**
     * A null listener is ignored and the previous one kept.
     */
    public void setOnSliderBtnMoreClickListener(OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener){
        if(mOnSliderBtnMoreClickListener!=null){
            this.mOnSliderBtnMoreClickListener = mOnSliderBtnMoreClickListener;
        }
    }

    @Override
    public void onClick(View v) {
        if(UITool.quickClick())
            return;

        // URL-type series ignore "more" taps, matching their empty list.
        if(series.type==Const.SERIES_TYPE_URL){
            return;
        }

        mOnSliderBtnMoreClickListener.onSliderBtnMoreCLick(series.id,
                series.identifier,
                channelName);
    }
}

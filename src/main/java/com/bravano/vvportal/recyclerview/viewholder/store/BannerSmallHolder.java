/*
 * Shows up to four small channel banner images in one row item and reports which bound series was
 * tapped. The constructor wires the four image views once and sizes them from the app-wide
 * channelSmallWidth. bindModel fills each slot from the channel's parallel seriesList and
 * seriesChannelCovers lists, and on pads it also toggles a divider. onClick maps the tapped view
 * back to the series that the last bindModel call stored for that slot.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.adapter.store.RecommendAdapter;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class BannerSmallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Orientation captured at creation and reused by every bindModel call when building cover
     * URLs, so a holder built in one orientation keeps requesting that orientation's covers.
     */
    private final boolean screenIsLand;

    private NetworkImageView firstImg;
    private NetworkImageView secondImg;
    private NetworkImageView thirdImg;
    private NetworkImageView fourthImg;
    private View breakLine;

    /**
     * Series kept per slot so onClick can report the one behind the tapped image; null for a slot
     * that bindModel left empty.
     */
    private Series seriesFirst;
    private Series seriesSecond;
    private Series seriesThird;
    private Series seriesFourth;

    private OnBannerSmallClickListener mListener;

    public interface OnBannerSmallClickListener {
        void onBannerSmallClick(Series series);
    }

    public BannerSmallHolder(View itemView, boolean screenIsLand) {
        super(itemView);
        firstImg = itemView.findViewById(R.id.iv_barnner_small_first);
        secondImg = itemView.findViewById(R.id.iv_barnner_small_second);
        firstImg.setOnClickListener(this);
        secondImg.setOnClickListener(this);
        thirdImg = itemView.findViewById(R.id.iv_barnner_small_third);
        fourthImg = itemView.findViewById(R.id.iv_barnner_small_fourth);
        thirdImg.setOnClickListener(this);
        fourthImg.setOnClickListener(this);

        // The divider is looked up only on pads, so breakLine stays null elsewhere, and bindModel
        // touches it only under the same isPad check.
        if (MyApplication.instance.isPad) {
            breakLine = itemView.findViewById(R.id.break_line_banner_small);
        }

        // One layout params object is sized and then set on all four images, so they share one
        // size; the cast assumes each image sits in a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) firstImg.getLayoutParams();

        // width / height ratio of the small banner pictures
        float ratio;
        if (MyApplication.instance.isPad) {
            if (screenIsLand) {
                ratio = 2.747F;
            } else {
                ratio = 2.011F;
            }
        } else {
            ratio = 2.013F;
        }

        // Height is the width divided by the ratio, truncated by the int cast; e.g. a phone with
        // channelSmallWidth 400 gets 400 / 2.013 = 198.7, so 198.
        lp.width = (int) MyApplication.instance.channelSmallWidth;
        lp.height = (int) (MyApplication.instance.channelSmallWidth / ratio);
        firstImg.setLayoutParams(lp);
        secondImg.setLayoutParams(lp);
        thirdImg.setLayoutParams(lp);
        fourthImg.setLayoutParams(lp);

        this.screenIsLand = screenIsLand;
    }

    public void bindModel(Channel channel, int lastType) {
        String coverUrl;
        String channelCover;

        int size = channel.seriesList.size();

        // With no series the method returns before touching any view, so images, visibility and
        // stored series stay as the previous bind left them.
        if (size == 0) return;

        if (size >= 1) {
            // Slot n reads index n of both seriesList and seriesChannelCovers, so the cover list
            // must be at least as long as the part of the series list in use, or get throws
            // IndexOutOfBoundsException.
            seriesFirst = channel.seriesList.get(0);
            channelCover = channel.seriesChannelCovers.get(0);
            coverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand,
                    MyApplication.instance.appInfo.companyIdentifier,
                    channel.identifier, seriesFirst.identifier, channelCover);

            ImageTool.setImageUrl(firstImg,coverUrl,false);
            firstImg.setVisibility(View.VISIBLE);
        } else {
            seriesFirst = null;
            // Empty slots are cleared and made INVISIBLE rather than GONE, so the row keeps its
            // four-slot spacing.
            firstImg.setImageResource(R.color.white);
            firstImg.setVisibility(View.INVISIBLE);
        }

        if (size >= 2) {
            seriesSecond = channel.seriesList.get(1);
            channelCover = channel.seriesChannelCovers.get(1);
            coverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand,
                    MyApplication.instance.appInfo.companyIdentifier,
                    channel.identifier, seriesSecond.identifier, channelCover);

            ImageTool.setImageUrl(secondImg,coverUrl,false);
            secondImg.setVisibility(View.VISIBLE);
        } else {
            seriesSecond = null;
            secondImg.setImageResource(R.color.white);
            secondImg.setVisibility(View.INVISIBLE);
        }

        if (size >= 3) {
            seriesThird = channel.seriesList.get(2);
            channelCover = channel.seriesChannelCovers.get(2);
            coverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand,
                    MyApplication.instance.appInfo.companyIdentifier,
                    channel.identifier, seriesThird.identifier, channelCover);

            ImageTool.setImageUrl(thirdImg,coverUrl,false);
            thirdImg.setVisibility(View.VISIBLE);
        } else {
            seriesThird = null;
            thirdImg.setImageResource(R.color.white);
            thirdImg.setVisibility(View.INVISIBLE);
        }

        if (size >= 4) {
            seriesFourth = channel.seriesList.get(3);
            channelCover = channel.seriesChannelCovers.get(3);
            coverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand,
                    MyApplication.instance.appInfo.companyIdentifier,
                    channel.identifier, seriesFourth.identifier, channelCover);

            ImageTool.setImageUrl(fourthImg,coverUrl,false);
            fourthImg.setVisibility(View.VISIBLE);
        } else {
            seriesFourth = null;
            fourthImg.setImageResource(R.color.white);
            fourthImg.setVisibility(View.INVISIBLE);
        }

        if (MyApplication.instance.isPad) {
            // The divider is hidden when lastType is a normal or small banner and shown after any
            // other type.
            if (lastType == RecommendAdapter.TYPE_BANNER_NORMAL || lastType == RecommendAdapter.TYPE_BANNER_SMALL) {
                breakLine.setVisibility(View.GONE);
            } else {
                breakLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null listener is ignored, so an earlier listener stays in place.
     */
    public void setOnBannerSmallClickListener(OnBannerSmallClickListener listener) {
        if (listener != null) {
            mListener = listener;
        }
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() reports true, the tap is dropped without notifying the
        // listener.
        if (UITool.quickClick()) return;

        // Each case passes the series stored for that slot, which is null if the last bind left
        // the slot empty.
        switch (v.getId()) {
            case R.id.iv_barnner_small_first:
                mListener.onBannerSmallClick(seriesFirst);
                break;
            case R.id.iv_barnner_small_second:
                mListener.onBannerSmallClick(seriesSecond);
                break;
            case R.id.iv_barnner_small_third:
                mListener.onBannerSmallClick(seriesThird);
                break;
            case R.id.iv_barnner_small_fourth:
                mListener.onBannerSmallClick(seriesFourth);
                break;
            default:
                break;
        }
    }

}

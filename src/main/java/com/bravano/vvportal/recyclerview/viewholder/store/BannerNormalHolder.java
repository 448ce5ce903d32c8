/*
 * Shows up to two series banners side by side for a store channel and reports a tap on either as a
 * Series. The constructor sizes both NetworkImageViews to the application's channelNormalWidth,
 * with a height set by a fixed width-to-height ratio chosen by device type and orientation.
 * bindModel loads cover URLs for the first one or two series and hides the right image when there
 * is only one. On pads it also shows a divider unless the previous row was a banner too. onClick
 * maps the tapped view back to the series stored during binding.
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

public class BannerNormalHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Both are set in bindModel; seriesRight is null when the channel has exactly one series.
     */
    private Series seriesLeft;
    private Series seriesRight;
    private NetworkImageView leftImg;
    private NetworkImageView rightImg;
    private OnBannerNormalClickListener mListener;
    private View breakLine;

    /**
     * Passed on to every cover URL built in bindModel.
     */
    private final boolean screenIsLand;

    public BannerNormalHolder(View itemView, boolean screenIsLand) {
        super(itemView);

        leftImg = itemView.findViewById(R.id.iv_barnner_normal_left);
        leftImg.setOnClickListener(this);
        rightImg = itemView.findViewById(R.id.iv_barnner_normal_right);
        rightImg.setOnClickListener(this);

        // The divider is looked up only on pads, and each later use of it is also guarded by
        // isPad.
        if (MyApplication.instance.isPad) {
            breakLine = itemView.findViewById(R.id.break_line_banner_normal);
        }

        // width / height ratio of the banner images
        float ratio;
        // Height is width divided by the ratio; on a phone with a width of 1000 px, 1000 / 3.951
        // gives 253 after the int cast.
        if (MyApplication.instance.isPad) {
            if (screenIsLand) {
                ratio = 3.888F;
            } else {
                ratio = 3.419F;
            }
        } else {
            ratio = 3.951F;
        }

        //adjust imageView size
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) leftImg.getLayoutParams();
        llp.width = (int) MyApplication.instance.channelNormalWidth;
        llp.height = (int) (MyApplication.instance.channelNormalWidth / ratio);

        // Both images get identical sizes.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rightImg.getLayoutParams();
        rlp.width = (int) MyApplication.instance.channelNormalWidth;
        rlp.height = (int) (MyApplication.instance.channelNormalWidth / ratio);

        rightImg.setLayoutParams(rlp);
        leftImg.setLayoutParams(llp);

        this.screenIsLand = screenIsLand;
    }

    /**
     * lastType is the view type of the previous row. seriesChannelCovers needs a cover at index 0,
     * and at index 1 too when there are two or more series. A channel with no series changes
     * nothing, so a recycled holder keeps its earlier images and series.
     */
    public void bindModel(Channel channel, int lastType) {
        int size = channel.seriesList.size();

        if (size == 0) {
        } else if (size >= 1) {
            //填充左边的图片
            seriesLeft = channel.seriesList.get(0);
            String channelCover = channel.seriesChannelCovers.get(0);
            String coverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand, MyApplication.instance.appInfo.companyIdentifier, channel.identifier, seriesLeft.identifier, channelCover);
            ImageTool.setImageUrl(leftImg, coverUrl, false);

            leftImg.setVisibility(View.VISIBLE);

            if (size == 1) {
                seriesRight = null;
                //隐藏右边
                rightImg.setImageResource(R.color.white);
                rightImg.setVisibility(View.INVISIBLE);
            } else {
                //填充右边的图片
                seriesRight = channel.seriesList.get(1);
                String rightChannelCover = channel.seriesChannelCovers.get(1);
                String rightCoverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand, MyApplication.instance.appInfo.companyIdentifier, channel.identifier, seriesRight.identifier, rightChannelCover);
                ImageTool.setImageUrl(rightImg, rightCoverUrl, false);

                rightImg.setVisibility(View.VISIBLE);
            }

            //绘界线
            if (MyApplication.instance.isPad) {
                // Two banner rows in succession, normal or small, show no divider between them;
                // after any other type it is shown.
                if (lastType == RecommendAdapter.TYPE_BANNER_NORMAL || lastType == RecommendAdapter.TYPE_BANNER_SMALL) {
                    breakLine.setVisibility(View.GONE);
                } else {
                    breakLine.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A null listener is ignored and the previous one kept; a listener must be set before a tap
     * reaches onClick.
     */
    public void setOnBannerNormalClickListener(OnBannerNormalClickListener listener) {
        if (listener != null)
            mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            case R.id.iv_barnner_normal_left:
                mListener.onBannerNormalClick(seriesLeft);
                break;
            case R.id.iv_barnner_normal_right:
                mListener.onBannerNormalClick(seriesRight);
                break;
        }
    }

    public interface OnBannerNormalClickListener {
        void onBannerNormalClick(Series series);
    }
}

/*
 * Binds the head row of a series detail list: the cover, the intro text and, for sellable series,
 * a collection button, a read-or-buy button and prices. The constructor looks up the views,
 * attaches this holder as click listener and sizes the cover once from the screen's short side.
 * bindModel then fills in the content and lets setViewVisible either configure the buttons
 * (checkColl, setBtnFreeToRead or setBtnFreeToBuy, setPrice) or hide parts through setNoSellType.
 * Clicks are forwarded to an OnSeriesDetailBtnClickListener together with the bound SeriesDetail
 * and btnFreeType, so bindModel and setOnSeriesDetailBtnClickListener must both run before the
 * user taps.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class SeriesDetailHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView ivCover;
    private TextView tvIntro,tvOriPrice,tvCurPrice,tvAddCol,tvFree;
    private View headerBtnGroup,headerGroup;

    private SeriesDetail seriesDetail;

    /**
     * Mode of tvFree recorded by the last bind that reached the sellable path; it starts at 0,
     * which equals FREE_TYPE_READ, and is passed unchanged to onFreeClick.
     */
    private int btnFreeType;
    public static final int FREE_TYPE_READ = 0;
    public static final int FREE_TYPE_BUY = 2;
    private OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    public SeriesDetailHeadHolder(View itemView) {
        super(itemView);
        // getViews must run first, since setListeners and setViews dereference the fields it
        // fills.
        getViews(itemView);
        setListeners();
        setViews();
    }

    private void setViews() {
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Reads isPad and windowShortPixels, which DeviceInfoTool.initScreen stores, so that must
        // have run earlier. The cover height is the short side divided by a fixed ratio that is
        // larger on pads; e.g. a phone short side of 1080 px gives 1080 / 2.077 ≈ 520 px.
        float ratio = MyApplication.instance.isPad ? 3.077f : 2.077f;
        float ivHeight = MyApplication.instance.windowShortPixels / ratio;
        ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
        lp.height = (int) ivHeight;
        ivCover.setLayoutParams(lp);
    }

    private void setListeners() {
        tvAddCol.setOnClickListener(this);
        tvFree.setOnClickListener(this);
    }

    private void getViews(View view) {
        ivCover = view.findViewById(R.id.series_detail_series_cover);
        tvIntro = view.findViewById(R.id.series_detail_series_intro);
        headerBtnGroup = view.findViewById(R.id.series_detail_header_btn);
        tvOriPrice = view.findViewById(R.id.tv_series_ori_price);
        tvCurPrice = view.findViewById(R.id.tv_series_cur_price);
        tvAddCol = view.findViewById(R.id.tv_series_add_col);
        tvFree = view.findViewById(R.id.tv_series_free);
        // headerGroup is looked up only on pads and stays null on phones; setNoSellType touches it
        // only under the same isPad check.
        if(MyApplication.instance.isPad) {
            headerGroup = view.findViewById(R.id.ll_series_detail);
        }
    }

    /**
     * Requires seriesDetail and its series to be non-null, and keeps the reference so onClick can
     * hand the same object to the listener.
     */
    public void bindModel(SeriesDetail seriesDetail) {
        this.seriesDetail = seriesDetail;
        Resources resources = MyApplication.instance.getResources();
        TextTool.setText(tvIntro,this.seriesDetail.intro);
        String url = ImageTool.getSeriesCoverUrl(seriesDetail.series.companyIdentifier, seriesDetail.series.identifier, seriesDetail.series.cover);
        ImageTool.setImageUrl(ivCover, url, false);
        setViewVisible(resources);
    }

    private void setPrice(Resources resources) {
        TextTool.setOriPriceWithWordAndCompare(resources, tvOriPrice, seriesDetail.series.oriPrice, seriesDetail.series.curPrice);
        TextTool.setCurPrice(resources, tvCurPrice, seriesDetail.series.curPrice);
    }

    private void setViewVisible(Resources resources) {
        // Buttons and prices are shown only when the series type is 7 or 13 and sellStatus is 2;
        // every other combination falls through to setNoSellType.
        if (seriesDetail.series.type == 7 || seriesDetail.series.type == 13) {
            if (seriesDetail.series.sellStatus == 2) {
                tvAddCol.setVisibility(View.VISIBLE);
                tvFree.setVisibility(View.VISIBLE);
                checkColl(resources);
                // payed equal to 2 turns tvFree into a read button, and any other value into a buy
                // button; btnFreeType follows, so onFreeClick knows which action was shown.
                if (seriesDetail.series.payed == 2) {
                    setBtnFreeToRead(resources);
                } else {
                    setBtnFreeToBuy(resources);
                }
                setPrice(resources);
            } else {
                setNoSellType();
            }
        } else {
            setNoSellType();
        }
    }

    private void setBtnFreeToRead(Resources resources) {
        tvFree.setBackground(resources.getDrawable(R.drawable.bg_corner_free_pay));
        TextTool.setText(tvFree,resources.getString(R.string.read));
        btnFreeType = FREE_TYPE_READ;
    }

    private void setBtnFreeToBuy(Resources resources) {
        TextTool.setText(tvFree,resources.getString(R.string.book_detail_buy));
        tvFree.setBackground(resources.getDrawable(R.drawable.bg_corner_price));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void checkColl(Resources resources) {
        // When the series is already collected, the button is made non-clickable, so taps on it
        // stop reaching onClick for this binding.
        if(seriesDetail.coll == Const.COLL_COLL) {
            setAddCollColl(resources);
        } else {
            setNotColl(resources);
        }
    }

    private void setNotColl(Resources resources) {
        tvAddCol.setClickable(true);
        TextTool.setText(tvAddCol,resources.getString(R.string.book_detail_add_bookshelf));
        tvAddCol.setTextColor(resources.getColor(R.color.book_detail_add_bookshelf_phone_text));
    }

    private void setAddCollColl(Resources resources) {
        tvAddCol.setClickable(false);
        TextTool.setText(tvAddCol,resources.getString(R.string.has_add_collection));
        tvAddCol.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
    }

    private void setNoSellType() {
        // With an intro, only the button row is hidden; without one, pads hide the whole header
        // group while phones hide the intro and the button row separately.
        if(!TextUtils.isEmpty(this.seriesDetail.intro)) {
            headerBtnGroup.setVisibility(View.GONE);
        } else {
            if(MyApplication.instance.isPad) {
                headerGroup.setVisibility(View.GONE);
            } else {
                tvIntro.setVisibility(View.GONE);
                headerBtnGroup.setVisibility(View.GONE);
            }
        }
    }

    public void setOnSeriesDetailBtnClickListener(OnSeriesDetailBtnClickListener onSeriesDetailBtnClickListener) {
        this.mOnSeriesDetailBtnClickListener = onSeriesDetailBtnClickListener;
    }

    @Override
    public void onClick(View v) {
        // A tap is forwarded only when UITool.quickClick() returns false; otherwise it is dropped.
        if(!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.tv_series_free:
                    // The listener is dereferenced without a check, so it must be set before
                    // either button can be tapped.
                    mOnSeriesDetailBtnClickListener.onFreeClick(v,seriesDetail,btnFreeType);
                    break;
                case R.id.tv_series_add_col:
                    mOnSeriesDetailBtnClickListener.onAddColClick(v);
                    break;
            }
        }
    }

    public interface OnSeriesDetailBtnClickListener {
        void onFreeClick(View v, SeriesDetail seriesDetail, int btnFreeType);
        void onAddColClick(View v);
    }
}

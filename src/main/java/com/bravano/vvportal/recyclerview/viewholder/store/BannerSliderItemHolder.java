/*
 * Binds one book of a horizontal store slider: its cover image, its name, and a current price
 * beside a struck-through original price. The whole item view is clickable and hands the bound
 * book to an OnBookItemClickListener when one is set. The price text depends on the book's charge
 * code. The discounted price from TextTool.calculateDiscountPrice feeds both price views.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class BannerSliderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final NetworkImageView bookCover;
    private final TextView bookName;
    private final TextView oriPrice;
    private final TextView curPrice;
    private OnBookItemClickListener mOnBookItemClickListener;

    private Book book;

    public BannerSliderItemHolder(View itemView) {
        super(itemView);
        // The whole item reacts to taps, not just the cover.
        itemView.setOnClickListener(this);

        bookCover = itemView.findViewById(R.id.slider_book_cover);
        bookName = itemView.findViewById(R.id.tv_slider_book_name);
        oriPrice = itemView.findViewById(R.id.tv_slider_book_original_price);
        curPrice = itemView.findViewById(R.id.tv_slider_book_current_price);
        // setFlags replaces the paint's entire flag set, so anti-aliasing is added back together
        // with strike-through; this is done once per holder.
        oriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public void bindModel(Book book) {
        this.book = book;

        Resources res = MyApplication.instance.getResources();
        // Pads request sample size 2 and phones 1 when building the cover URL.
        final int sampleSize = MyApplication.instance.isPad ? 2 : 1;
        String coverURL = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, sampleSize);
        ImageTool.setImageUrl(bookCover, coverURL, true);

        TextTool.setText(bookName, book.name);
        setPrice(book, res);
    }

    /**
     * Charge codes 1 and 2 show a fixed label from string resources as the current price and still
     * strike through the computed price; any other code shows the computed price and passes
     * book.oriPrice and the computed price to TextTool for the struck line. For example, charge 1
     * with a computed 12.5 shows the free label and hands 12.5 to the struck view.
     */
    private void setPrice(Book book, Resources res) {
        double price = TextTool.calculateDiscountPrice(book);
        if (book.charge == 1) {//免费
            //显示实际销售价格"免费"
            TextTool.setText(curPrice, res.getString(R.string.book_charge_free));
            //显示划线价格
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else if (book.charge == 2) {//会员免费
            //显示实际销售价格"会员免费"
            TextTool.setText(curPrice, res.getString(R.string.book_charge_member_free));
            //显示划线价格
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else {//收费
            //显示实际销售价格
            TextTool.setCurPrice(res, curPrice, price);
            //显示划线的原价
            TextTool.setOriPricePriceWithRmbAndCompare(res, oriPrice, book.oriPrice, price);
        }
    }

    /**
     * A null listener is ignored and the previous one kept.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener mOnBookItemClickListener) {
        if (mOnBookItemClickListener != null) {
            this.mOnBookItemClickListener = mOnBookItemClickListener;
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        // With no listener set, taps do nothing; book is the one from the last bindModel.
        if (mOnBookItemClickListener != null) {
            mOnBookItemClickListener.onSliderItemClick(book);
        }
    }
}

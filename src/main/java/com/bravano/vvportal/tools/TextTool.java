package com.bravano.vvportal.tools;

import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;

import java.util.Locale;

/**
 * Text and price display helpers.
 */
public class TextTool {

    /** Sets the text; null shows as empty. */
    public static void setText(TextView tv, String text) {
        tv.setText(text == null ? "" : text);
    }

    /**
     * The price a book sells at now: its discount price while now (epoch seconds) lies within
     * [discountStart, discountEnd], else its current price.
     */
    public static double calculateDiscountPrice(Book book) {
        long now = System.currentTimeMillis() / 1000;
        if (book.discountEnd > 0 && book.discountStart <= now && now <= book.discountEnd) {
            return book.discountPrice;
        }
        return book.curPrice;
    }

    private static String withRmb(Resources res, double price) {
        return res.getString(R.string.rmb) + String.format(Locale.US, "%.2f", price);
    }

    public static void setCurPrice(Resources res, TextView tv, double price) {
        tv.setText(withRmb(res, price));
    }

    /** The struck-through original price, shown. */
    public static void setOriPriceWithRmb(Resources res, TextView tv, double oriPrice) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tv.setText(withRmb(res, oriPrice));
        tv.setVisibility(View.VISIBLE);
    }

    /** The struck-through original price, shown only when it is above the current price. */
    public static void setOriPricePriceWithRmbAndCompare(Resources res, TextView tv, double oriPrice, double curPrice) {
        if (oriPrice > curPrice) {
            setOriPriceWithRmb(res, tv, oriPrice);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /** As setOriPricePriceWithRmbAndCompare, with a word before the price. */
    public static void setOriPriceWithWordAndCompare(Resources res, TextView tv, double oriPrice, double curPrice) {
        if (oriPrice > curPrice) {
            setOriPriceWithRmb(res, tv, oriPrice);
            tv.setText(res.getString(R.string.core_ori_price_word) + withRmb(res, oriPrice));
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    public static void setBtnFreeBgFree(Resources res, TextView btn) {
        btn.setBackgroundColor(res.getColor(R.color.bs_btn_bg_free));
    }

    public static void setBtnFreeBgPay(Resources res, TextView btn) {
        btn.setBackgroundColor(res.getColor(R.color.bs_btn_bg_buy));
    }
}

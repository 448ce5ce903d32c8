/*
 * Shows one book in a "more books" list: cover, name, author, intro and prices, with an optional
 * divider above the first row on phones. bindModel keeps the book and fills the views, and
 * setPrice chooses the price texts from the book's charge type. Tapping the row passes the bound
 * book to the detail listener.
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
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class MoreBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvIntro;
    private TextView tvOriPrice;
    private TextView tvCurPrice;
    private View breakLine;

    private Book book;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    /**
     * When true, the divider is hidden on the item at position 0.
     */
    private final boolean hideBreakLine;

    public MoreBookHolder(View itemView, boolean hideBreakLine) {
        super(itemView);

        // The divider is looked up only on phones. bindModel touches it under the same check, so
        // it is never used on a tablet.
        if (!MyApplication.instance.isPad) {
            breakLine = itemView.findViewById(R.id.more_book_bl);
        }

        itemView.setOnClickListener(this);

        this.hideBreakLine = hideBreakLine;

        getViews(itemView);
    }

    private void getViews(View itemView) {
        ivCover = itemView.findViewById(R.id.item_book_cover);
        tvName = itemView.findViewById(R.id.more_book_book_name);
        tvIntro = itemView.findViewById(R.id.more_book_book_intro);
        tvOriPrice = itemView.findViewById(R.id.tv_more_book_original_price);
        tvCurPrice = itemView.findViewById(R.id.tv_more_book_current_price);
        // Strikes through the original price text.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        tvAuthor = itemView.findViewById(R.id.more_book_book_author);
    }

    public void bindModel(int position, Book book) {
        this.book = book;
        Resources res = MyApplication.instance.getResources();
        if (!MyApplication.instance.isPad) {
            if (hideBreakLine && position == 0) {
                breakLine.setVisibility(View.GONE);
            } else {
                breakLine.setVisibility(View.VISIBLE);
            }
        }

        TextTool.setText(tvAuthor, book.author);

        TextTool.setText(tvName, book.name);
        TextTool.setText(tvIntro, book.intro);
        String coverUrl = ImageTool.getBookCoverUrl(
                book.companyIdentifier,
                book.identifier,
                book.cover,
                MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(ivCover, coverUrl, true);

        setPrice(book, res);
    }

    private void setPrice(Book book, Resources res) {
        double price = TextTool.calculateDiscountPrice(book);

        // Charge 1 shows the free label and charge 2 shows the member-free label, and both keep
        // the discounted price beside it as the original. Any other charge shows the discounted
        // price as current and compares it with oriPrice.
        if (book.charge == 1) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));

            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else if (book.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));

            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else {
            TextTool.setCurPrice(res, tvCurPrice, price);

            TextTool.setOriPricePriceWithRmbAndCompare(res, tvOriPrice, book.oriPrice, price);
        }
    }

    public void setOnItemClickListener(OnOpenBookDetailListener onOpenBookDetailListener) {
        // A null argument is ignored, so an earlier listener stays in place.
        if (onOpenBookDetailListener != null)
            mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick())
            return;

        // Requires that bindModel and setOnItemClickListener have both run. Otherwise the book or
        // the listener is null.
        mOnOpenBookDetailListener.onOpenBookDetail(book);
    }
}

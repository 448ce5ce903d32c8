/*
 * Binds a list of books to BookSetListBookHolder rows, all of one layout chosen by isBig. The
 * constructor reads the margin dimensions once from resources. It then hands them, with the span
 * count and image size, to every holder it creates, so these layout values stay fixed for the
 * adapter's lifetime. refreshData swaps in new contents only when they are non-empty.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListBookHolder;

import java.util.ArrayList;

public class BookSetListBookAdapter extends RecyclerView.Adapter<BookSetListBookHolder> {

    private ArrayList<Book> books;

    private BookSetChannelClickListener channelClickListener;

    private final int spanCount;

    private final boolean isBig;
    private final boolean isSlide;

    private float bigListMarginB;
    private final float smallListMarginB;
    private float smallListMarginL;

    private final float ivWidth;
    private final float ivHeight;

    private final LayoutInflater layoutInflater;
    private Activity mActivity;

    public BookSetListBookAdapter(Activity activity, boolean isBig, boolean isSlide, ArrayList<Book> bks, BookSetChannelClickListener channelClickListener, int spanCount, float ivWidth, float ivHeight) {
        this.channelClickListener = channelClickListener;
        this.spanCount = spanCount;
        this.isBig = isBig;
        this.isSlide = isSlide;
        Resources res = activity.getResources();
        bigListMarginB = res.getDimension(R.dimen.book_set_item_margin_b_with_shadow);
        smallListMarginB = res.getDimension(R.dimen.small_list_item_margin_b);
        // The left margin is stored at half the resource dimension, so a 16px dimension becomes
        // 8f.
        smallListMarginL = res.getDimension(R.dimen.small_list_item_margin_l) / 2f;
        this.ivWidth = ivWidth;
        this.ivHeight = ivHeight;
        layoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
        if (bks == null) {
            books = new ArrayList<>();
        } else {
            // A non-null list is kept by reference rather than copied, so refreshData's clear and
            // addAll change the caller's list as well.
            books = bks;
        }
    }

    @Override
    public BookSetListBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // There is no getItemViewType override, so every row uses the layout picked here from
        // isBig.
        if (isBig) {
            v = layoutInflater.inflate(R.layout.holder_book_set_big_list_book, parent, false);
        } else {
            v = layoutInflater.inflate(R.layout.holder_book_set_small_list_book, parent, false);
        }
        BookSetListBookHolder bookSetListBookHolder = new BookSetListBookHolder(mActivity, v, isSlide, isBig, spanCount, bigListMarginB, smallListMarginB, smallListMarginL, ivWidth, ivHeight);
        bookSetListBookHolder.setChannelClickListener(channelClickListener);
        return bookSetListBookHolder;
    }

    @Override
    public void onBindViewHolder(BookSetListBookHolder holder, int position) {
        Book b = books.get(position);
        holder.bindModel(position, b);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void refreshData(ArrayList<Book> newData) {
        // A null or empty list is ignored and the current books stay shown, so this method can
        // never empty the adapter.
        if(newData != null && !newData.isEmpty()) {
            books.clear();
            books.addAll(newData);
            notifyDataSetChanged();
        }
    }
}

/*
 * Keeps its own copy of a list of books and shows one BannerSliderItemHolder per book, handing
 * each holder the click listener when the holder is created.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderItemHolder;

import java.util.ArrayList;

/**
 * The books of a slider strip, one BannerSliderItemHolder each; a tap goes to the listener.
 */
public class BannerSliderItemAdapter extends RecyclerView.Adapter<BannerSliderItemHolder> {
    private final LayoutInflater inflater;
    /**
     * A private copy: later changes to a caller's list do not show until refreshData is called
     * with it.
     */
    private final ArrayList<Book> books = new ArrayList<>();
    private OnBookItemClickListener listener;

    public BannerSliderItemAdapter(Context context, ArrayList<Book> books) {
        inflater = LayoutInflater.from(context);
        if (books != null) {
            this.books.addAll(books);
        }
    }

    /**
     * Only holders created after this call get the new listener; existing holders keep the one
     * they were given in onCreateViewHolder.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BannerSliderItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderItemHolder holder = new BannerSliderItemHolder(view);
        // Null when no listener was set before this holder was made.
        holder.setOnSliderItemClickListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(BannerSliderItemHolder holder, int position) {
        // The position indexes the copy directly; there are no extra rows.
        holder.bindModel(books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /** Shows these books (a copy of the list is kept); null shows none. */
    public void refreshData(ArrayList<Book> books) {
        this.books.clear();
        if (books != null) {
            this.books.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        // Same as refreshData(null).
        books.clear();
        notifyDataSetChanged();
    }
}

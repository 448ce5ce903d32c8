/*
 * Shows search results as holder_more_book rows built as MoreBookHolder instances that forward
 * clicks to the OnOpenBookDetailListener given at construction. The constructor keeps the caller's
 * list by reference, or an empty list for null; refreshData replaces its contents and clearData
 * empties it, each redrawing all rows.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private ArrayList<Book> books;

    public SearchResultAdapter(Context context, ArrayList<Book> bookList, OnOpenBookDetailListener onOpenBookDetailListener) {
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = onOpenBookDetailListener;

        if (bookList != null)
            books = bookList;
        else
            books = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        // Rows are built the same way as in MoreAdapter, with the same layout, holder flag and
        // click listener.
        MoreBookHolder vh = new MoreBookHolder(view, true);
        vh.setOnItemClickListener(mOnOpenBookDetailListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder) holder).bindModel(position, books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void refreshData(ArrayList<Book> books) {
        // Only null is ignored; unlike MoreAdapter.refreshData, an empty list clears the rows, so
        // a search with no hits shows nothing.
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        books.clear();
        notifyDataSetChanged();
    }
}

/*
 * Shows a flat list of Book items, each a holder_more_book row built as a MoreBookHolder that
 * forwards clicks to the OnOpenBookDetailListener given at construction. The constructor keeps the
 * caller's list by reference, so getBooks returns that same list and the caller and adapter share
 * it. refreshData replaces its contents, addData appends more books and clearData empties it, and
 * each posts the matching RecyclerView change notification.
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

public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Book> mBooks;
    private LayoutInflater inflater;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public MoreAdapter(Context context, ArrayList<Book> books, OnOpenBookDetailListener onOpenBookDetailListener) {
        // A null list becomes an empty one, so getItemCount and the mutators never work on null.
        if (books == null)
            mBooks = new ArrayList<>();
        else
            mBooks = books;

        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        MoreBookHolder holder = new MoreBookHolder(view, true);
        holder.setOnItemClickListener(mOnOpenBookDetailListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder) holder).bindModel(position, mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public ArrayList<Book> getBooks() {
        return mBooks;
    }

    public void refreshData(ArrayList<Book> books) {
        // Null or empty input is ignored and the current rows stay; clearData is the way to empty
        // the list.
        if (books != null && !books.isEmpty()) {
            mBooks.clear();
            mBooks.addAll(books);
            notifyDataSetChanged();
        }
    }

    public void addData(ArrayList<Book> books) {
        if (books != null && !books.isEmpty()) {
            // The inserted range starts at the old size: with 20 books and 10 new ones, rows 20 to
            // 29 are announced and the existing rows keep their views.
            int preSize = mBooks.size();
            mBooks.addAll(books);
            notifyItemRangeInserted(preSize, books.size());
        }
    }

    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}

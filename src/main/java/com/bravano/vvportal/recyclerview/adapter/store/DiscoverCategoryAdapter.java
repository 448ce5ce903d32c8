/*
 * Shows a list of Category items as one DiscoverCategoryHolder row per item, each inflated from
 * holder_discover_category and bound by position. The open-more listener is handed to each holder
 * when it is created, so setClickListener must run before rows are created for the listener to
 * reach them.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.store.DiscoverCategoryHolder;

import java.util.ArrayList;

public class DiscoverCategoryAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ArrayList<Category> categories;

    private OnOpenMoreListener mOnOpenMoreListener;

    public DiscoverCategoryAdapter(Context context, ArrayList<Category> categories) {
        inflater = LayoutInflater.from(context);

        // A null list becomes an empty one, so getItemCount and refreshData never see null. A
        // non-null list is kept itself, not copied, so refreshData's clear and addAll also change
        // the caller's list.
        if(categories == null) {
            this.categories = new ArrayList<>();
        } else {
            this.categories = categories;
        }
    }

    public void setClickListener(OnOpenMoreListener onOpenMoreListener) {
        mOnOpenMoreListener = onOpenMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_discover_category, parent, false);
        return new DiscoverCategoryHolder(view, inflater, mOnOpenMoreListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DiscoverCategoryHolder) holder).bindModel(categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void refreshData(ArrayList<Category> list) {
        // Null or empty input is ignored and the current rows stay, so this method cannot empty
        // the list.
        if(list != null && !list.isEmpty()) {
            categories.clear();
            categories.addAll(list);
            notifyDataSetChanged();
        }
    }
}

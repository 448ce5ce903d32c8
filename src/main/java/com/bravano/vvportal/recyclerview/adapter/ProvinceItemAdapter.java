/*
 * Shows the province names of a string-array resource, one ProvinceHolder row each, and gives
 * every holder the same click listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;

/**
 * The provinces of R.array.personal_provinces, in their order; a member's province is stored as
 * its position + 1.
 */
public class ProvinceItemAdapter extends RecyclerView.Adapter<ProvinceHolder> {
    private LayoutInflater mInflater;
    private String[] provinces;
    private ProvinceHolder.OnProvinceItemClickListener mListener;

    public ProvinceItemAdapter(Context context, ProvinceHolder.OnProvinceItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        // Read once here; the list never changes afterwards, so the adapter has no refresh method.
        provinces = context.getResources().getStringArray(R.array.personal_provinces);
        mListener = listener;
    }

    @Override
    public ProvinceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.holder_province, parent, false);
        // The listener is fixed at construction, so every row reports to that one listener.
        return new ProvinceHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ProvinceHolder holder, int position) {
        // Position maps straight to the array index: position 0 shows the first entry, which is
        // stored as province 1.
        holder.bindModel(provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }
}

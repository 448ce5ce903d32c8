/*
 * Row 0 is always the page switch, bound to the current page; the rows below are the chosen page's
 * services or, when it has none, one empty row. refreshData copies the chosen list, records the
 * page and redraws everything, and getItemViewType and getItemCount both follow from how many
 * services are held.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;

import java.util.ArrayList;

/**
 * The service list: the read/join switch row, then the services of the chosen page, or one empty row.
 */
public class ServiceAdapter extends RecyclerView.Adapter {
    /**
     * Row kinds; onCreateViewHolder builds the empty row for any value other than the first two.
     */
    private static final int VIEW_TYPE_SWITCH = 0;
    private static final int VIEW_TYPE_SERVICE = 1;
    private static final int VIEW_TYPE_NO_SERVICE = 2;

    private LayoutInflater mInflater;
    private NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;
    private ServiceSwitchHolder.OnServiceSwitchBtnClickListener switchBtnClickListener;
    private ServiceHolder.OnServiceReadClickListener readClickListener;

    private ArrayList<ServiceModel> services;
    /**
     * -1 until refreshData is called; in refreshData -1 selects lists index 0 and any other value
     * selects index 1.
     */
    private int page;
    /**
     * True until the lists are known, so the empty row shows no face while loading.
     */
    private boolean hideCryFace;

    public ServiceAdapter(Context context, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener, ServiceSwitchHolder.OnServiceSwitchBtnClickListener switchBtnClickListener, ServiceHolder.OnServiceReadClickListener readClickListener) {
        mInflater = LayoutInflater.from(context);
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        this.switchBtnClickListener = switchBtnClickListener;
        this.readClickListener = readClickListener;
        services = new ArrayList<>();
        page = -1;
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SWITCH) {
            View view = mInflater.inflate(R.layout.holder_service_switch, parent, false);
            return new ServiceSwitchHolder(view, switchBtnClickListener);
        } else if (viewType == VIEW_TYPE_SERVICE) {
            View view = mInflater.inflate(R.layout.holder_service, parent, false);
            return new ServiceHolder(view, readClickListener);
        }
        View view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
        return new NoPurchaseHolder(view, noPurchaseHeightListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceSwitchHolder) {
            ((ServiceSwitchHolder) holder).bindModel(page);
        } else if (holder instanceof ServiceHolder) {
            ((ServiceHolder) holder).bindModel(services.get(position - 1));
        } else if (holder instanceof NoPurchaseHolder) {
            // the view type 2 is also Const.NO_SERVICE, the empty row's text
            ((NoPurchaseHolder) holder).bindModel(VIEW_TYPE_NO_SERVICE, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_SWITCH;
        // Below row 0, every row is a service row unless the list is empty, when row 1 is the
        // single empty row.
        return services.isEmpty() ? VIEW_TYPE_NO_SERVICE : VIEW_TYPE_SERVICE;
    }

    @Override
    public int getItemCount() {
        // Example: no services gives 2 rows (the switch and the empty row); three services give 4.
        return 1 + Math.max(1, services.size());
    }

    /**
     * lists holds the read page (index 0) and the join page (index 1); null means not loaded yet.
     */
    public void refreshData(ArrayList<ArrayList<ServiceModel>> lists, int page) {
        this.page = page;
        services.clear();
        // A null lists leaves hideCryFace as it was.
        if (lists != null) {
            hideCryFace = false;
            // Example: page -1 takes lists.get(0); page 1 takes lists.get(1).
            ArrayList<ServiceModel> list = lists.get(page == -1 ? 0 : 1);
            // A page that is loaded but empty keeps hideCryFace false, so the empty row shows its
            // face.
            if (list != null && !list.isEmpty()) {
                hideCryFace = true;
                services.addAll(list);
            }
        }
        // A full redraw, since both the number and the kinds of rows may change.
        notifyDataSetChanged();
    }
}

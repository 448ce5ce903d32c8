/*
 * Feeds a RecyclerView with messages and falls back to a single placeholder row when the list is
 * empty. getItemCount and getItemViewType both depend on messages.size(), so an empty list yields
 * exactly one NO_MESSAGE row, and onCreateViewHolder inflates the placeholder layout for it.
 * refreshData replaces the list, addData prepends new messages, and msgRead marks one row read.
 * Each of these changes messages and then notifies the RecyclerView so the affected rows are
 * rebound.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 消息列表Adapter
 */
public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * 没有消息（空的消息列表占位Adapter）
     */
    private static final int VIEW_TYPE_NO_MESSAGE = 0;

    /**
     * 正常的消息列表
     */
    private static final int VIEW_TYPE_NORMAL_MESSAGE = 1;

    private LayoutInflater mInflater;

    private MessageHolder.OnMsgClickListener msgClickListener;

    private NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;

    private ArrayList<Message> messages;

    /**
     * Passed to the placeholder holder on bind. It starts true, refreshData sets it false only
     * when it receives no messages, and any call that adds data sets it true again.
     */
    private boolean hideCryFace;

    public MessageAdapter(Context context, MessageHolder.OnMsgClickListener msgClickListener, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener) {
        mInflater = LayoutInflater.from(context);
        this.msgClickListener = msgClickListener;
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        messages = new ArrayList<>();
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_TYPE_NO_MESSAGE) {
            View view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, noPurchaseHeightListener);

        } else {
            View view = mInflater.inflate(R.layout.holder_message, parent, false);
            vh = new MessageHolder(view, msgClickListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on position. With an empty list the only
        // row is position 0 with the placeholder holder, so messages.get is never reached.
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bindModel(messages.get(position), position);

        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(Const.NO_MESSAGE, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int vt;
        // The type depends only on whether the list is empty, not on position, so the two holder
        // kinds never appear together.
        if (messages.size() == 0) {
            vt = VIEW_TYPE_NO_MESSAGE;
        } else {
            vt = VIEW_TYPE_NORMAL_MESSAGE;
        }
        return vt;
    }

    @Override
    public int getItemCount() {
        int c = messages.size();
        // Reports one row for an empty list so the placeholder has a row to appear in.
        if (c == 0) {
            c = 1;
        }
        return c;
    }

    public void refreshData(ArrayList<Message> msgs) {
        hideCryFace = false;
        messages.clear();
        if(msgs != null && !msgs.isEmpty()) {
            hideCryFace = true;
            messages.addAll(msgs);
        }
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Message> msgs) {
        if(msgs != null && !msgs.isEmpty()) {
            hideCryFace = true;
            // Sorts the caller's list in place by Message's natural order, then inserts each
            // element at index 0, which reverses it ahead of the existing rows: existing [x] with
            // sorted [a, b] becomes [a, x], then [b, a, x].
            Collections.sort(msgs);
            for (int i = 0; i < msgs.size(); i++) {
                messages.add(0, msgs.get(i));
            }
            // Only notifies when something was added. A null or empty batch leaves both the list
            // and hideCryFace untouched.
            notifyDataSetChanged();
        }
    }

    /**
     * position must index an existing message; with no messages even 0 throws, since position 0
     * is then the placeholder.
     */
    public void msgRead(int position) {
        messages.get(position).readStatus = Const.MSG_STATUS_READ;
        notifyItemChanged(position);
    }
}

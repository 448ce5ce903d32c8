/*
 * Binds one Message into a list row and turns taps into calls on an OnMsgClickListener. bindModel
 * stores the message and its adapter position, fills the texts, and picks which of the two buttons
 * show and what they say from the attachment type. For a book it also keeps the computed charge
 * type in a field. onClick later reads that stored message, position and charge type, so it relies
 * on bindModel having run for the current row.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message: title, time, text, an unread mark and up to two buttons for its attachment
 * (Const.MsgAccessoryType). A tap on an unread message marks it read.
 */
public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvTime;
    private TextView tvContent;
    private View ivUnread;
    private TextView btnAction;
    private TextView btnSecond;

    /**
     * Given once at construction and called in onClick without a null check, so the adapter must
     * pass a listener.
     */
    private final OnMsgClickListener mListener;
    private Message msg;
    /**
     * Adapter position captured at bind time; it is what onMsgRead receives.
     */
    private int position;
    /**
     * Const.MessageChargeType of a book attachment: 0 read, 1 log in first, 2 buy first.
     */
    private int chargeType;

    public MessageHolder(View itemView, OnMsgClickListener listener) {
        super(itemView);
        mListener = listener;
        tvTitle = itemView.findViewById(R.id.tv_message_title);
        tvTime = itemView.findViewById(R.id.tv_message_time);
        tvContent = itemView.findViewById(R.id.tv_message_content);
        ivUnread = itemView.findViewById(R.id.v_message_unread);
        btnAction = itemView.findViewById(R.id.tv_message_action);
        btnSecond = itemView.findViewById(R.id.tv_message_second);
        // The row and both buttons share this holder as listener; onClick tells them apart by
        // identity.
        itemView.setOnClickListener(this);
        btnAction.setOnClickListener(this);
        btnSecond.setOnClickListener(this);
    }

    public void bindModel(Message msg, int position) {
        this.msg = msg;
        this.position = position;
        TextTool.setText(tvTitle, msg.title);
        TextTool.setText(tvContent, msg.content);
        // msg.time is in seconds; multiplying by 1000 gives the milliseconds Date takes, formatted
        // in the device locale down to the minute.
        tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(msg.time * 1000)));
        ivUnread.setVisibility(msg.readStatus == Const.MSG_STATUS_NOT_READ ? View.VISIBLE : View.GONE);

        // Holders are reused, so both buttons are reset here and the switch then turns on only
        // what this attachment needs; without this a row could keep a previous message's second
        // button.
        btnAction.setVisibility(View.VISIBLE);
        btnSecond.setVisibility(View.GONE);
        switch (msg.accessoryType) {
            case Const.MsgAccessoryType.BOOK:
                // A book attachment without goods gets no button at all, the same as a series
                // without goods below.
                if (msg.goods == null) {
                    btnAction.setVisibility(View.GONE);
                    break;
                }
                // Worked case: a book with payed 0, charge 2 and a member of type 2 gives 1, so
                // the first button reads trial and the second login; with charge 1 it gives 0 and
                // only the read button shows.
                chargeType = getBookChargeType((Book) msg.goods);
                btnAction.setText(chargeType == 0 ? R.string.personal_msg_read : R.string.personal_msg_trial);
                if (chargeType != 0) {
                    btnSecond.setVisibility(View.VISIBLE);
                    btnSecond.setText(chargeType == 1 ? R.string.personal_login : R.string.personal_msg_buy);
                }
                break;
            case Const.MsgAccessoryType.SERIES:
                if (msg.goods == null) {
                    btnAction.setVisibility(View.GONE);
                    break;
                }
                btnAction.setText(R.string.personal_msg_open);
                Series s = (Series) msg.goods;
                // The buy button appears only when payed is not 2 and sellStatus is 2; the open
                // button shows either way.
                if (s.payed != 2 && s.sellStatus == 2) {
                    btnSecond.setVisibility(View.VISIBLE);
                    btnSecond.setText(R.string.personal_msg_buy);
                }
                break;
            case Const.MsgAccessoryType.SERVICE:
                btnAction.setText(R.string.personal_msg_open);
                break;
            case Const.MsgAccessoryType.URL:
                btnAction.setText(R.string.personal_msg_link);
                break;
            // Unknown attachment types hide the first button, and onClick has no case for them
            // either.
            default:
                btnAction.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A paid or free book is read; a member-only book asks a guest to log in; a book for sale
     * asks to buy. The last two open as a trial.
     */
    private int getBookChargeType(Book book) {
        if (book.payed == 2 || book.charge == 1) return 0;
        // Any member type other than 2 gets 0 here, so the member-only book opens for reading.
        if (book.charge == 2) return MyApplication.instance.member.type == 2 ? 1 : 0;
        return 2;
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() is true the whole tap is dropped, including the read mark.
        if (UITool.quickClick()) return;
        // Any tap on an unread row, on the row itself or on a button, reports it read first, using
        // the position from the last bind.
        if (msg.readStatus == Const.MSG_STATUS_NOT_READ) mListener.onMsgRead(position, msg);
        if (v == btnAction) {
            switch (msg.accessoryType) {
                case Const.MsgAccessoryType.BOOK:
                    mListener.onMsgBookClick(msg, chargeType);
                    break;
                case Const.MsgAccessoryType.SERIES:
                    mListener.onMsgSeriesClick(msg);
                    break;
                case Const.MsgAccessoryType.SERVICE:
                    mListener.onMsgServiceClick(msg);
                    break;
                case Const.MsgAccessoryType.URL:
                    mListener.onMsgUrlClick(msg);
                    break;
            }
        } else if (v == btnSecond) {
            // Only this login case is singled out; every other second-button tap, including a
            // series buy, goes to onMsgPayClick.
            if (msg.accessoryType == 1 && chargeType == 1) {
                mListener.onMsgLoginClick(msg);
            } else {
                mListener.onMsgPayClick(msg);
            }
        }
    }

    /**
     * Implemented by the list's owner; each method gets the bound Message, and onMsgBookClick also
     * the charge type 0, 1 or 2 worked out at bind time.
     */
    public interface OnMsgClickListener {
        void onMsgRead(int position, Message msg);

        void onMsgSeriesClick(Message msg);

        void onMsgBookClick(Message msg, int bookChargeType);

        void onMsgUrlClick(Message msg);

        void onMsgServiceClick(Message msg);

        void onMsgPayClick(Message msg);

        void onMsgLoginClick(Message msg);
    }
}

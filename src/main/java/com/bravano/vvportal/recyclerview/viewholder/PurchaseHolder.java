/*
 * Fills one purchase row and routes taps on its cover or button to an optional
 * PurchaseClickListener. bindModel stores the purchase and its position, loads a cover URL that
 * depends on whether the item is a book or a series, and labels the button from the download
 * status. onClick then decides from that stored status which listener method, if any, to call.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One bought book or series: cover, name, time, price and a download button that follows
 * purchase.dStatus (0 none, 1 downloading, 2 stopped, 3 done, 4 waiting).
 */
public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvPrice;
    private TextView tvTime;
    private TextView btnDownload;

    /**
     * Unlike the other holders, this listener is set after construction and may stay null; onClick
     * then does nothing.
     */
    private PurchaseClickListener mListener;
    private Purchase purchase;
    private int position;

    public PurchaseHolder(View itemView) {
        super(itemView);
        ivCover = itemView.findViewById(R.id.iv_purchase_cover);
        tvName = itemView.findViewById(R.id.tv_purchase_name);
        tvPrice = itemView.findViewById(R.id.tv_purchase_price);
        tvTime = itemView.findViewById(R.id.tv_purchase_time);
        btnDownload = itemView.findViewById(R.id.tv_purchase_action);
        // Only the cover and the button take taps; the rest of the row does not.
        ivCover.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
    }

    public void setOnPurchaseAddCollClickListener(PurchaseClickListener listener) {
        mListener = listener;
    }

    public void bindModel(Purchase purchase, int position) {
        this.purchase = purchase;
        this.position = position;
        String url;
        if (purchase.type == Const.ITEM_TYPE_BOOK) {
            // Books ask for a size variant, 2 on a pad and 1 otherwise; series covers take no size
            // argument.
            url = ImageTool.getBookCoverUrl(purchase.companyIdentifier, purchase.identifier, purchase.cover, MyApplication.instance.isPad ? 2 : 1);
        } else {
            url = ImageTool.getSeriesCoverUrl(purchase.companyIdentifier, purchase.identifier, purchase.cover);
        }
        ImageTool.setImageUrl(ivCover, url, true);
        TextTool.setText(tvName, purchase.name);
        TextTool.setCurPrice(itemView.getResources(), tvPrice, purchase.price);
        // purchase.time is in seconds, scaled to milliseconds for Date and shown as a date only.
        tvTime.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(purchase.time * 1000)));

        int text;
        switch (purchase.dStatus) {
            case 1:
                text = R.string.personal_purchase_downloading;
                break;
            case 2:
                text = R.string.personal_purchase_stopped;
                break;
            case 3:
                // A finished download is labelled with the same read string the message rows use,
                // and a tap on its button opens the item.
                text = R.string.personal_msg_read;
                break;
            case 4:
                text = R.string.personal_purchase_waiting;
                break;
            // Status 0 and any value outside 1 to 4 show the plain download label.
            default:
                text = R.string.personal_purchase_download;
                break;
        }
        btnDownload.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick() || mListener == null) return;
        // A downloaded item opens; one that is downloading or waiting ignores the button.
        if (v == ivCover || purchase.dStatus == 3) {
            mListener.onCoverClick(v, purchase, position);
        } else if (purchase.dStatus == 0 || purchase.dStatus == 2) {
            mListener.onDownloadClick(v, purchase, position);
        }
    }

    public interface PurchaseClickListener {
        void onCoverClick(View v, Purchase purchase, int position);

        void onDownloadClick(View v, Purchase purchase, int position);
    }
}

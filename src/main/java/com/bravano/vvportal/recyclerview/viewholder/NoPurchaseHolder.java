/*
 * Shapes the single empty-list row: bindModel sizes it from an optional height listener, chooses
 * the message for the list type, and shows or hides the face and text together.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;

/**
 * The empty row of the purchase, message and service lists (type Const.NO_PURCHASE, NO_MESSAGE,
 * NO_SERVICE). It fills the page; the face and the text show only once the data is known empty.
 */
public class NoPurchaseHolder extends RecyclerView.ViewHolder {
    private View ivCryFace;
    private TextView tvText;
    private final NoPurchaseHeightListener mHeightListener;

    public NoPurchaseHolder(View itemView, NoPurchaseHeightListener heightListener) {
        super(itemView);
        mHeightListener = heightListener;
        ivCryFace = itemView.findViewById(R.id.tv_no_purchase_face);
        tvText = itemView.findViewById(R.id.tv_no_purchase_text);
    }

    public void bindModel(int emptyType, boolean hideCryFace) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        // No listener, or a height of 0 or less, falls back to MATCH_PARENT; for example 480 from
        // the listener gives a 480-pixel row.
        int h = mHeightListener == null ? 0 : mHeightListener.getNoPurchaseHeight();
        lp.height = h > 0 ? h : ViewGroup.LayoutParams.MATCH_PARENT;
        // Setting the params back makes the view lay itself out again with the new height.
        itemView.setLayoutParams(lp);

        switch (emptyType) {
            case Const.NO_MESSAGE:
                tvText.setText(R.string.personal_no_message);
                break;
            case Const.NO_SERVICE:
                tvText.setText(R.string.personal_no_service);
                break;
            // NO_PURCHASE and any other value show the purchase text.
            default:
                tvText.setText(R.string.personal_no_purchase);
                break;
        }
        // INVISIBLE rather than GONE keeps both views' space, so the row's layout does not shift
        // when they appear.
        int v = hideCryFace ? View.INVISIBLE : View.VISIBLE;
        ivCryFace.setVisibility(v);
        tvText.setVisibility(v);
    }

    public interface NoPurchaseHeightListener {
        int getNoPurchaseHeight();
    }
}

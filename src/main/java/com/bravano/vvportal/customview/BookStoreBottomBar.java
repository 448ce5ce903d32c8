package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;

/**
 * The store's bottom bar with one button a page: recommend, discover, bookshelf, personal.
 * currentBtn is the selected page (0 to 3, the pager's numbering); a tap only goes to the
 * listener, which selects the page and calls the matching set* method.
 */
public class BookStoreBottomBar extends LinearLayout implements View.OnClickListener {
    public int currentBtn;

    private View[] btns;
    private OnBottomBarClickListener mListener;

    public BookStoreBottomBar(Context context) {
        this(context, null);
    }

    public BookStoreBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_book_store_bottom_bar, this, true);
        btns = new View[]{findViewById(R.id.btn_recommend), findViewById(R.id.btn_discover),
                findViewById(R.id.btn_bookshelf), findViewById(R.id.btn_personal)};
        for (View btn : btns) {
            btn.setOnClickListener(this);
        }
    }

    public void setOnBottomBarClickListener(OnBottomBarClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onBottomBarClick(v);
        }
    }

    /**
     * A fresh start shows the recommend page.
     */
    public void initBtn() {
        setRecommend();
    }

    public void setRecommend() {
        currentBtn = Const.PAGE_BOOK_STORE_RECOMMEND;
        changeBtnToSelect();
    }

    public void setDiscover() {
        currentBtn = Const.PAGE_BOOK_STORE_DISCOVER;
        changeBtnToSelect();
    }

    public void setBookshelf() {
        currentBtn = Const.PAGE_BOOK_STORE_BOOKSHELF;
        changeBtnToSelect();
    }

    public void setPersonal() {
        currentBtn = Const.PAGE_PERSONAL;
        changeBtnToSelect();
    }

    /**
     * Marks the button of currentBtn as selected and the others as not.
     */
    public void changeBtnToSelect() {
        for (int i = 0; i < btns.length; i++) {
            btns[i].setSelected(i == currentBtn);
        }
    }

    public interface OnBottomBarClickListener {
        void onBottomBarClick(View v);
    }
}

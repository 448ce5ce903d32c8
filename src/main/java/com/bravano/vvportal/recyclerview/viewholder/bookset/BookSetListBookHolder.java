/*
 * Shows one book in a grid of book-set items: a cover, the name, current and original prices, and
 * an action button. bindModel sets margins and card alignment from the item's column, loads the
 * cover, and chooses the button from the book's charge and paid state. That choice stores freeType
 * and shiduFlag, which the click handler later reads. The button then opens the book, asks the
 * caller to log in or asks the caller to pay, while a tap on the cover always opens the book. Big
 * items get a fixed cover size at construction; small items keep the layout's cover size but get
 * side margins between columns.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetListBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View rlItem;
    private View card;
    private NetworkImageView ivBook;
    private TextView btnAction;
    private TextView tvName;
    private TextView tvCurPrice;
    private TextView tvOriPrice;

    private Book book;
    private Activity mActivity;
    /**
     * Set only by the setBtnAction methods: 0 opens the book, 1 requests login and 2 requests
     * payment; btnActionClick reads it.
     */
    private int freeType;
    /**
     * True only after setBtnActionLogin; it is passed to openBookLoadingAct as the third argument.
     */
    private boolean shiduFlag;
    private BookSetChannelClickListener channelClickListener;
    private final int spanCount;
    private final boolean isBig;
    private final boolean isSlide;
    private final int bigListMarginB;
    private final int smallListMarginB;
    private final int smallListMarginL;
    private final float ivWidth;
    private final float ivHeight;

    public BookSetListBookHolder(Activity mActivity, View itemView, boolean isSlide, boolean isBig, int spanCount, float bigListMarginB, float smallListMarginB, float smallListMarginL, float ivWidth, float ivHeight) {
        super(itemView);
        this.mActivity = mActivity;
        this.spanCount = spanCount;
        this.isBig = isBig;
        this.isSlide = isSlide;
        // The margin floats are truncated to whole pixels once, here.
        this.bigListMarginB = (int) bigListMarginB;
        this.smallListMarginB = (int) smallListMarginB;
        this.smallListMarginL = (int) smallListMarginL;
        this.ivWidth = ivWidth;
        this.ivHeight = ivHeight;
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        // setFlags replaces all paint flags, so anti-aliasing is set again together with the
        // strike-through.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        btnAction.setOnClickListener(this);
        ivBook.setOnClickListener(this);

        // Only big items force the cover size; small items keep the size from the layout.
        if (isBig) {
            ViewGroup.LayoutParams bigIvLP = ivBook.getLayoutParams();
            bigIvLP.width = (int) ivWidth;
            bigIvLP.height = (int) ivHeight;
            ivBook.setLayoutParams(bigIvLP);
        }
    }

    private void getViews(View itemView) {
        rlItem = itemView.findViewById(R.id.rl_list_item_book);
        card = itemView.findViewById(R.id.card_list_item_book);
        ivBook = itemView.findViewById(R.id.iv_pay_cover);
        btnAction = itemView.findViewById(R.id.tv_list_item_action);
        tvName = itemView.findViewById(R.id.tv_list_item_book_name);
        tvCurPrice = itemView.findViewById(R.id.tv_list_item_current_price);
        tvOriPrice = itemView.findViewById(R.id.tv_list_item_original_price);
    }

    public void bindModel(int position, Book b) {
        book = b;

        setMargin(position, isBig ? bigListMarginB : smallListMarginB);

        // The last argument is 2 on pads and 1 on phones.
        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, MyApplication.instance.isPad ? 2 : 1);
        ImageTool.setImageUrl(ivBook, coverUrl, true);

        Resources res = MyApplication.instance.getResources();

        setTextAndBtn(b, res);
    }

    private void setTextAndBtn(Book book, Resources res) {
        TextTool.setText(tvName, book.name);

        // Charge 1 always shows Read; charge 2 shows Login only when payed is 1 and member type is
        // 2, otherwise Read; charge 3 shows Read when payed is 2, otherwise Buy. Any other charge
        // value sets no text and no freeType here.
        if (book.charge == 1) {
            setBtnActionRead(res);
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, book.oriPrice);
        } else if (book.charge == 2) {
            if (book.payed == 1 && MyApplication.instance.member.type == 2) {
                setBtnActionLogin(res);
            } else {
                setBtnActionRead(res);
            }

            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, book.oriPrice);
        } else if (book.charge == 3) {
            if (book.payed == 2) {
                setBtnActionRead(res);
            } else {
                setBtnActionBuy(res);
            }
            // This is the same discount calculation that alipay uses, so the price shown matches
            // the amount sent to the payment callback.
            double price = TextTool.calculateDiscountPrice(book);
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPricePriceWithRmbAndCompare(res, tvOriPrice, book.oriPrice, price);
        }
    }

    private void setBtnActionBuy(Resources res) {
        freeType = 2;
        shiduFlag = false;
        TextTool.setBtnFreeBgPay(res, btnAction);
        TextTool.setText(btnAction, res.getString(R.string.book_detail_buy));
    }

    private void setBtnActionLogin(Resources res) {
        freeType = 1;
        shiduFlag = true;
        TextTool.setBtnFreeBgFree(res, btnAction);
        TextTool.setText(btnAction, res.getString(R.string.book_detail_login));
    }

    private void setBtnActionRead(Resources res) {
        freeType = 0;
        shiduFlag = false;
        TextTool.setBtnFreeBgFree(res, btnAction);
        TextTool.setText(btnAction, res.getString(R.string.read));
    }

    private void setMargin(int position, int bottomMargin) {
        RecyclerView.LayoutParams rlLP = (RecyclerView.LayoutParams) rlItem.getLayoutParams();
        RelativeLayout.LayoutParams cardLP = (RelativeLayout.LayoutParams) card.getLayoutParams();

        // Worked example: with spanCount 3, positions 0, 1, 2 give cells 1, 2, 0, so left, middle,
        // right; with spanCount 2, positions 0, 1 give 1, 0, so left, right.
        int cellNo = (position + 1) % spanCount;

        // Holders are reused across columns, so for big items each branch removes the alignment
        // rules that the other branches add.
        if (cellNo == 0) {
            setRight(rlLP, cardLP, bottomMargin);
        } else if (cellNo == 1) {
            setLeft(rlLP, cardLP, bottomMargin);
        } else if (cellNo == 2) {
            setMiddle(rlLP, cardLP, bottomMargin);
        }

        rlItem.setLayoutParams(rlLP);
        card.setLayoutParams(cardLP);
    }

    /**
     * Big middle cells are centred with no side margins; small middle cells get the column margin
     * on both sides.
     */
    private void setMiddle(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP, int bottomMargin) {
        if (isBig)
            rlLP.setMargins(0,0,0,bottomMargin);
        else
            rlLP.setMargins(smallListMarginL, 0, smallListMarginL, bottomMargin);

        if (isBig) {
            cardLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

    }

    /**
     * A small left cell keeps only a right margin, leaving the gap to the next column.
     */
    private void setLeft(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP, int bottomMargin) {
        if (isBig)
            rlLP.setMargins(0, 0, 0, bottomMargin);
        else
            rlLP.setMargins(0, 0, smallListMarginL, bottomMargin);

        if (isBig) {
            cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    /**
     * On pads a small right cell takes a left margin; on phones it takes none.
     */
    private void setRight(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP, int bottomMargin) {
        if (isBig)
            rlLP.setMargins(0, 0, 0, bottomMargin);
        else {
            if (MyApplication.instance.isPad)
                rlLP.setMargins(smallListMarginL, 0, 0, bottomMargin);
            else
                rlLP.setMargins(0, 0, 0, bottomMargin);
        }

        if (isBig) {
            cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cardLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

    }

    /**
     * Login and payment clicks call this listener, so it must be set before the button can act in
     * those modes.
     */
    public void setChannelClickListener(BookSetChannelClickListener channelClickListener) {
        this.channelClickListener = channelClickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps that UITool.quickClick flags are dropped before any action runs.
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            case R.id.iv_pay_cover:
                openBook();
                break;
            case R.id.tv_list_item_action:
                btnActionClick();
                break;
            default:
                break;
        }
    }

    private void btnActionClick() {
        // freeType holds whatever the last bindModel chose, so the action always matches the label
        // shown.
        switch (freeType) {
            case 0:
                openBook();
                break;
            case 1:
                login();
                break;
            case 2:
                alipay();
                break;
            default:
                break;
        }
    }

    private void login() {
        channelClickListener.onClickToLogin();
    }

    private void alipay() {
        double price = TextTool.calculateDiscountPrice(book);
        // The discounted price is sent as a string, so 12.5 is sent as "12.5", and the second
        // argument is always 1.
        channelClickListener.onClickToPay(book.id, 1, book.name, String.valueOf(price), book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }

    private void openBook() {
        // The cover and Read both end here, with shiduFlag from the latest setBtnAction call.
        BookViewerWorker.getInstance()
                .openBookLoadingAct(mActivity, book.id, shiduFlag, false, book.companyId, book.companyIdentifier, book.identifier);
    }
}

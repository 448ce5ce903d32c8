/*
 * Renders one bookshelf cell for a book or a series. The cell shows a cover, a title, a price or
 * reading-progress line, a download progress bar, an optional new-book badge, and a bottom action
 * button with a corner flag. bindModel must run its steps in order: checkCharge sets
 * bookChargeStatus and shiduFlag, which setBottomAfterCheckCharge and checkProgress then read. A
 * long press reveals the delete and bottom buttons and records the shown state in the shared
 * OnBSLongClickListener flag. It also posts a LongClickHideRunnable on the shared Handler to hide
 * them again after a resource-defined delay. Taps on the cell, the delete button and the bottom
 * button go to the OnBSItemClickListener with the bound position and item.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

public class BookshelfBodyHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Charge states set by the check methods; setBottomAfterCheckCharge turns each into a bottom
     * button, and checkProgress shows an empty bar for the buy and login states.
     */
    private static final int BOOK_CHARGE_STATUS_DOWNLOADED = 0;
    private static final int BOOK_CHARGE_STATUS_NEED_DOWNLOAD = 1;
    private static final int BOOK_CHARGE_STATUS_NEED_BUY = 2;
    private static final int BOOK_CHARGE_STATUS_NEED_LOGIN = 3;

    /**
     * Receives taps forwarded by onClick; sticker is the holder's bound position.
     */
    public interface OnBSItemClickListener {
        //查看图书或者套书详情 或者 打开阅读书籍
        void onBSBookClick(View v, int sticker, ShelfItem shelfItem, boolean trialRead);

        //书籍点击下载 或者 去登陆 或者 去购买 点击
        void onBSBottomClick(View v, int sticker, ShelfItem shelfItem, int bottomType);

        //删除按钮点击事件
        void onBSDeleteClick(View v, int sticker, ShelfItem shelfItem);
    }

    private final Handler mHandler;
    private final OnBSLongClickListener onBSLongClickListener;
    private final BookshelfBodyHolder.LongClickHideRunnable longClickHideRunnable;

    private NetworkImageView cover;
    private ImageView ivBottom;
    private TextView tvBottom;
    private View bookBg;
    private View bgBottom;
    private TextView tvName;
    private TextView tvPrice;
    private ImageView flag;
    private View btnDelete;
    public BookDownloadProgressBar pb;
    /**
     * True when the current item has no bottom action; showLongClick then keeps the bottom button
     * hidden, and onLongClick refuses long presses in the BSS location.
     */
    private boolean setBottomGoneFlag;
    private TextView addCount;

    private ShelfItem item;

    /**
     * Passed to onBSBookClick as trialRead; bindModel sets it true and only the readable book
     * paths in checkBookCharge clear it, so series items and books needing purchase or login keep
     * it true.
     */
    private boolean shiduFlag;

    private OnBSItemClickListener mOnBSItemClickListener;

    /**
     * Action type last chosen by a setBottom method, sent along with bottom-button taps.
     */
    private int bottomType;
    /**
     * Not reset by bindModel; each path through checkCharge that assigns it overwrites the value
     * from the previous bind.
     */
    public int bookChargeStatus;

    public int position;

    /**
     * Compared with Const.BS_ITEM_LOCATION_BS and BS_ITEM_LOCATION_BSS to decide whether the
     * delete button shows and whether long presses are allowed.
     */
    private int location;

    public BookshelfBodyHolder(View itemView, OnBSLongClickListener onBSLongClickListener, Handler mHandler) {
        super(itemView);
        getViews(itemView);
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        bgBottom.setOnClickListener(this);

        this.onBSLongClickListener = onBSLongClickListener;
        this.mHandler = mHandler;
        longClickHideRunnable = new LongClickHideRunnable();

        // The cell keeps its dimen width unless the screen cannot fit the column count at that
        // width plus margins: 6 on a landscape pad, 4 on a portrait pad, 3 on a phone. Then each
        // cell takes an equal share minus the margins; e.g. a 1080 px phone with width 330 and
        // margin 40 gives 3 × 370 = 1110 ≥ 1080, so the width becomes 360 − 40 = 320.
        int originaleWidth = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_bg_width);
        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();

        int layoutMargin = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_layout_margin);
        int bookMarginH = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_margin_h);
        int margin = layoutMargin + bookMarginH;
        int width = margin + originaleWidth;
        int screenWidth = displayMetrics.widthPixels;

        if (MyApplication.instance.isPad) {
            if (DeviceInfoTool.screenIsLand()) {
                if (screenWidth <= width * 6) {
                    originaleWidth = (screenWidth / 6) - margin;
                }
            } else {
                if (screenWidth <= width * 4) {
                    originaleWidth = (screenWidth / 4) - margin;
                }
            }
        } else {
            if (screenWidth <= width * 3) {
                originaleWidth = (screenWidth / 3) - margin;
            }
        }

        // Height is 1.3 times the width, truncated; a 320 px width gives 416.
        int originalHeight = (int) (originaleWidth * 1.3);
        ViewGroup.LayoutParams layoutParams = bookBg.getLayoutParams();
        layoutParams.height = originalHeight;
        layoutParams.width = originaleWidth;
        bookBg.setLayoutParams(layoutParams);
    }

    private void getViews(View view) {
        bookBg = view.findViewById(R.id.bs_book_bg);
        cover = view.findViewById(R.id.bs_book_cover);
        ivBottom = view.findViewById(R.id.iv_bs_bottom_btn);
        tvBottom = view.findViewById(R.id.tv_bs_bottom_btn);
        bgBottom = view.findViewById(R.id.bs_bottom_bg);
        flag = view.findViewById(R.id.bs_book_flag);
        pb = view.findViewById(R.id.bs_pb);
        btnDelete = view.findViewById(R.id.btn_bs_delete);
        tvName = view.findViewById(R.id.tv_bs_book_name);
        tvPrice = view.findViewById(R.id.tv_bs_book_price);
        addCount = view.findViewById(R.id.tv_add_count);
    }

    public void bindModel(final ShelfItem item, final int position, int location) {
        this.location = location;
        this.item = item;
        this.position = position;

        // Reset before checkCharge so only a readable book path can clear it.
        shiduFlag = true;

        setCover(item);

        TextTool.setText(tvName, item.goods.name);

        Resources res = MyApplication.instance.getResources();
        // Order matters: the two calls after checkCharge read the bookChargeStatus it sets.
        checkCharge(item, res);
        setBottomAfterCheckCharge(res);
        checkProgress(item, res);
        checkAddCount(item);

        // Each bind starts with the long-press controls hidden, whatever state the recycled view
        // was in.
        btnDelete.setVisibility(View.INVISIBLE);
        bgBottom.setVisibility(View.INVISIBLE);
    }

    private void checkAddCount(ShelfItem item) {
        // Only a series with a nonzero addBookCount shows the badge, holding that count; books and
        // other series hide it.
        if (item.type == Const.ITEM_TYPE_SERIES) {
            int addBookCount = ((Series) item.goods).addBookCount;

            if (addBookCount != 0) {
                addCount.setVisibility(View.VISIBLE);
                TextTool.setText(addCount, String.valueOf(addBookCount));
            } else {
                addCount.setVisibility(View.INVISIBLE);
            }
        } else {
            addCount.setVisibility(View.INVISIBLE);
        }
    }

    private void setCover(ShelfItem item) {
        String coverUrl;
        if (item.type == Const.ITEM_TYPE_BOOK) {
            // Books ask for cover model 2 on pads and 1 on phones; series build their URL from the
            // thumb field instead.
            int coverModel = MyApplication.instance.isPad ? 2 : 1;
            coverUrl = ImageTool.getBookCoverUrl(item.goods.companyIdentifier, item.goods.identifier, item.goods.cover, coverModel);
        } else {
            coverUrl = ImageTool.getSeriesCoverUrl(item.goods.companyIdentifier, item.goods.identifier, ((Series) item.goods).thumb);
        }

        ImageTool.setImageUrl(cover, coverUrl, true);
    }

    public void checkProgress(ShelfItem item, Resources res) {
        // Items that must be bought or need login show an empty bar in the default color and skip
        // the download state.
        if (bookChargeStatus == BOOK_CHARGE_STATUS_NEED_BUY || bookChargeStatus == BOOK_CHARGE_STATUS_NEED_LOGIN) {
            setProgressDef(res);
            return;
        }

        setProgressDef(res);

        int dStatus = item.goods.dStatus;
        int dProgress = item.goods.dProgress;

        // The bar is first reset to empty; dStatus 3 then hides it, while 1, 2 and 4 show
        // dProgress in the downloading, default and waiting colors, and 0 or any other value keeps
        // the empty bar.
        if (dStatus == 0) {
            setProgressDef(res);
        } else if (dStatus == 3) {
            pb.setVisibility(View.INVISIBLE);
        } else if (dStatus == 1) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgressColor(res.getColor(R.color.bs_progress_downloading));
            pb.setProgress(dProgress);
        } else if (dStatus == 2) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgressColor(res.getColor(R.color.bs_progress_default));
            pb.setProgress(dProgress);
        } else if (dStatus == 4) {
            pb.setVisibility(View.VISIBLE);
            pb.setProgressColor(res.getColor(R.color.bs_progress_waiting));
            pb.setProgress(dProgress);
        }
    }

    private void setProgressDef(Resources res) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(res.getColor(R.color.bs_progress_default));
        pb.setProgress(0.0F);
    }

    private void checkCharge(ShelfItem item, Resources res) {
        // Type 1 takes the book checks, which cast goods to Book; any other type takes the series
        // checks.
        if (item.type == 1) {
            checkBookCharge(item, res);
        } else {
            checkSeriesCharge(item, res);
        }
    }

    private void checkBookCharge(ShelfItem item, Resources res) {
        int charge = ((Book) item.goods).charge;

        // Charge 3 is readable only with payed 2, else it needs buying and shows the discounted
        // price. Charge 2 needs login only when unpaid and member.type is 2, and it shows reading
        // progress in every case. Charge 1 is always readable, and other charge values leave
        // bookChargeStatus unchanged.
        if (charge == 3) {

            if (item.goods.payed == 2) {
                shiduFlag = false;

                checkDownloadStatus(item);

                //显示阅读进度
                setBookPageNo(item, res);
            } else {
                bookChargeStatus = BOOK_CHARGE_STATUS_NEED_BUY;
                setBookPrice(item, res);
            }
        } else if (charge == 2) {
            if (item.goods.payed == 2) {
                shiduFlag = false;
                checkDownloadStatus(item);
            } else {

                if (MyApplication.instance.member.type == 2) {
                    bookChargeStatus = BOOK_CHARGE_STATUS_NEED_LOGIN;
                } else {
                    shiduFlag = false;
                    checkDownloadStatus(item);
                }
            }
            setBookPageNo(item, res);
        } else if (charge == 1) {
            shiduFlag = false;
            checkDownloadStatus(item);
            setBookPageNo(item, res);
        }
    }

    private void checkSeriesCharge(ShelfItem item, Resources res) {
        // A paid series (payed 2) gets a download status and its book count; otherwise it needs
        // buying and shows its current price.
        if (item.goods.payed == 2) {
            checkDownloadStatus(item);

            setSeriesCount(item, res);
        } else {
            bookChargeStatus = BOOK_CHARGE_STATUS_NEED_BUY;
            setSeriesPrice(item, res);
        }
    }

    private void setBottomAfterCheckCharge(Resources res) {
        // Resetting first hides the flag and marks the bottom as absent, so the downloaded case
        // keeps that and the other cases start from it.
        setBottomGone();

        switch (bookChargeStatus) {
            case BOOK_CHARGE_STATUS_DOWNLOADED:
                setBottomGone();
                break;
            case BOOK_CHARGE_STATUS_NEED_DOWNLOAD:
                // dStatus 1 or 4 shows the in-progress button, any other value the download
                // button.
                if (item.goods.dStatus == 1 || item.goods.dStatus == 4) {
                    setBottomDownloading(res);
                } else {
                    setBottomDownload(res);
                }
                break;
            case BOOK_CHARGE_STATUS_NEED_BUY:
                setBottomBuy(res);
                break;
            case BOOK_CHARGE_STATUS_NEED_LOGIN:
                setBottomLogin(res);
                break;
            default:
                break;
        }
    }

    private void setSeriesPrice(ShelfItem item, Resources res) {
        TextTool.setCurPrice(res, tvPrice, item.goods.curPrice);
    }

    private void setSeriesCount(ShelfItem item, Resources res) {
        TextTool.setText(tvPrice,res.getString(R.string.series_count1) + ((Series) item.goods).mBooks.size() + res.getString(R.string.series_count2));
    }

    private void setBookPrice(ShelfItem item, Resources res) {
        double price = TextTool.calculateDiscountPrice((Book) item.goods);
        TextTool.setCurPrice(res, tvPrice, price);
    }

    //显示阅读进度
    private void setBookPageNo(ShelfItem item, Resources res) {
        int lastPageNo = ((Book) item.goods).lastPageNo;
        if (lastPageNo == 0) {
            TextTool.setText(tvPrice,res.getString(R.string.not_read));
        } else {

            // Truncated percentage with a floor of 1 once any page is read; e.g. lastPageNo 3 of
            // 500 pages gives 0.6, truncated to 0 and shown as 1%, while 250 of 500 shows 50%.
            int pagePer = (int) (((double) lastPageNo / (double) ((Book) item.goods).page) * 100);

            if (pagePer == 0) {
                pagePer = 1;
            }

            TextTool.setText(tvPrice,res.getString(R.string.has_read) + pagePer + "%");
        }
    }

    //检查下载状态
    private void checkDownloadStatus(ShelfItem item) {
        //检查下载状态
        if (item.goods.dStatus != 3) {
            //去下载
            bookChargeStatus = BOOK_CHARGE_STATUS_NEED_DOWNLOAD;
        } else {
            //完成
            bookChargeStatus = BOOK_CHARGE_STATUS_DOWNLOADED;
        }
    }

    /**
     * Marks the item as having no bottom action and hides the flag; bgBottom itself is hidden by
     * bindModel and setLongClickHide.
     */
    private void setBottomGone() {
        setBottomGoneFlag = true;

        flag.setVisibility(View.INVISIBLE);
    }

    private void setBottomBuy(Resources res) {
        setBottomGoneFlag = false;

        bottomType = Const.BS_BOTTOM_TYPE_BUY;

        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_buy));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_buy));
        ivBottom.setImageResource(R.mipmap.bs_ic_buy);
        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.ic_bs_flag_probation);
    }

    private void setBottomLogin(Resources res) {
        setBottomGoneFlag = false;

        bottomType = Const.BS_BOTTOM_TYPE_LOGIN;

        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_free));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_login));
        ivBottom.setImageResource(R.mipmap.bs_ic_member_free);
        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.ic_bs_flag_free);
    }

    /**
     * Leaves the flag hidden, as setBottomGone left it.
     */
    private void setBottomDownloading(Resources res) {
        setBottomGoneFlag = false;

        bottomType = Const.BS_BOTTOM_TYPE_DOWNLOADING;

        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_downloading));
        ivBottom.setImageResource(R.mipmap.bs_ic_downloading);
    }

    private void setBottomDownload(Resources res) {
        setBottomGoneFlag = false;

        bottomType = Const.BS_BOTTOM_TYPE_DOWNLOAD;

        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_download));
        ivBottom.setImageResource(R.mipmap.bs_ic_download);
        flag.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() reports true, the tap is ignored.
        if (UITool.quickClick()) return;

        int id = v.getId();
        if (id == R.id.btn_bs_delete) {
            // Delete and bottom taps first close the long-press state, then notify the listener.
            setLongClickHide();
            mOnBSItemClickListener.onBSDeleteClick(v, position, item);
        } else if (id == R.id.bs_bottom_bg) {
            setLongClickHide();
            mOnBSItemClickListener.onBSBottomClick(v, position, item, bottomType);
        } else {
            // A tap on the cell itself is forwarded only when BookshelfWorker.checkLongClick
            // reports false.
            if (!BookshelfWorker.checkLongClick(onBSLongClickListener)) {
                mOnBSItemClickListener.onBSBookClick(v, position, item, shiduFlag);
            }
        }
    }

    private void showLongClick(int sticker) {
        // Any pending hide is cancelled first, so only one hide is queued and the delay restarts
        // on each long press.
        cancelRunnable();
        onBSLongClickListener.setLongClickFlag(true, sticker);
        if (location == Const.BS_ITEM_LOCATION_BS) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        if (!setBottomGoneFlag) {
            bgBottom.setVisibility(View.VISIBLE);
        }
        addCount.setVisibility(View.INVISIBLE);
        // postDelayed takes milliseconds, so the integer resource is the hide delay in ms.
        mHandler.postDelayed(longClickHideRunnable, MyApplication.instance.getResources().getInteger(R.integer.bs_long_click_dismiss_time));
    }

    private void setLongClickHide() {
        // Clears the shared flag with sticker -1, then restores the badge hidden by showLongClick
        // through checkAddCount on the bound item.
        cancelRunnable();
        onBSLongClickListener.setLongClickFlag(false, -1);
        bgBottom.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.INVISIBLE);

        checkAddCount(item);
    }

    /**
     * Removes this holder's queued hide runnable from the shared Handler.
     */
    public void cancelRunnable() {
        mHandler.removeCallbacks(longClickHideRunnable);
    }

    @Override
    public boolean onLongClick(View v) {
        // In the BSS location, an item without a bottom action returns false, leaving the long
        // press unconsumed.
        if (location == Const.BS_ITEM_LOCATION_BSS) {
            if (setBottomGoneFlag) {
                return false;
            }
        }

        // Any other long press is consumed, but the controls show only when checkLongClick reports
        // false.
        if (!BookshelfWorker.checkLongClick(onBSLongClickListener)) {
            showLongClick(position);
        }
        return true;
    }

    public void setOnBSItemClickListener(OnBSItemClickListener listener) {
        mOnBSItemClickListener = listener;
    }

    /**
     * Runs on mHandler after the delay and hides the controls only if the shared flag is still
     * set, so it does nothing once something else has cleared it.
     */
    class LongClickHideRunnable implements Runnable {
        @Override
        public void run() {
            boolean longClickFlag = onBSLongClickListener.getLongClickFlag();
            if (longClickFlag) {
                setLongClickHide();
            }
        }
    }
}

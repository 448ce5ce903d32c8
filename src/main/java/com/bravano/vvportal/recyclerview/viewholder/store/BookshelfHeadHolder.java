/*
 * Shows the bookshelf header in a list: a row of recently read book covers, a background image or
 * a default placeholder, and click handling that reopens a chosen book. The constructor finds the
 * views, attaches click handlers, picks the cover aspect ratio, then sizes every cover slot from
 * dimension resources, shrinking them when the screen is too narrow. bindModel stores the read
 * records, hides the slots beyond the record count and loads one cover per visible slot. onClick
 * maps the tapped cover back to the record at the same index and passes that book's fields to the
 * listener set through setOnRecordClickListener. Tablets get two extra slots, and those views are
 * looked up and touched only when isPad is set.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.Random;

public class BookshelfHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Cover images for slots 1 to 6. The fifth and sixth are looked up only on tablets, so on
     * phones they stay null.
     */
    private NetworkImageView ivRecord1, ivRecord2, ivRecord3, ivRecord4, ivRecord5, ivRecord6;
    /**
     * Receives the book data when a cover is tapped. onClick calls it without a null check, so it
     * must be set before a cover can be clicked.
     */
    private OnRecordClickListener mOnRecordClickListener;
    /**
     * Records from the last bindModel call. onClick reads the entry whose index matches the tapped
     * slot.
     */
    private ArrayList<ReadRecord> records;
    /**
     * Container of each cover slot. Visibility is toggled on the container rather than on the
     * image.
     */
    private View group1;
    private View group2;
    private View group3;
    private View group4;
    private View group5;
    private View group6;
    /**
     * Placeholder group that is visible only when no background image is set and there are no
     * records to show.
     */
    private View defGroup;
    /**
     * Cover height divided by width, used to turn one dimension into the other when resizing.
     */
    private double ratio;
    /**
     * The item view itself, which receives the background image or the default colour.
     */
    private View bgView;
    private View bgMask;
    /**
     * Checked at the start of onClick so that a tap arriving during a long-click action is
     * ignored.
     */
    private final OnBSLongClickListener adapter;

    public BookshelfHeadHolder(View itemView, OnBSLongClickListener adapter) {
        super(itemView);

        // Views must be found first, because setViews and the sizing below use them.
        getViews(itemView);

        setViews();

        this.adapter = adapter;

        // Must run before setOriWidthIfScreenSmall, which multiplies and divides by ratio.
        // Otherwise ratio would still be 0.
        initWidthRatio();

        // get original Image Size
        int originaleWidth = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record_odd_width);
        int originalHeight = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record_odd_height);

        int original2eWidth = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record2_odd_width);
        int original2Height = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record2_odd_height);

        int original4Width = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record4_odd_width);
        int original4Height = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record4_odd_height);

        int record2Margint = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record2_margin_t);

        int record4Margint = (int) MyApplication.instance.getResources().getDimension(
                R.dimen.bs_read_record4_margin_t);

        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();

        // Returns the six sizes in a fixed order: odd width, odd height, second-slot width and
        // height, fourth-slot width and height. The lines below unpack them in that same order.
        int[] vals = setOriWidthIfScreenSmall(originaleWidth,
                originalHeight,
                original2eWidth,
                original2Height,
                original4Width,
                original4Height,
                record2Margint,
                record4Margint,
                displayMetrics.widthPixels);

        originaleWidth = vals[0];
        originalHeight = vals[1];
        original2eWidth = vals[2];
        original2Height = vals[3];
        original4Width = vals[4];
        original4Height = vals[5];

        // Slots 1 and 3 use the odd size. Slot 2 uses the second-slot size and slot 4 the
        // fourth-slot size, which makes those covers shorter by their top margins.
        setIvHeight(ivRecord1, originalHeight, originaleWidth, false);
        setIvHeight(ivRecord3, originalHeight, originaleWidth, false);

        setIvHeight(ivRecord2, original2Height, original2eWidth, false);
        setIvHeight(ivRecord4, original4Height, original4Width, false);

        // On tablets, slot 5 reuses the odd size and slot 6 reuses the second-slot size.
        if (MyApplication.instance.isPad) {
            setIvHeight(ivRecord5, originalHeight, originaleWidth, false);
            setIvHeight(ivRecord6, original2Height, original2eWidth, false);
        }
    }

    /**
     * Fits the covers across the screen when the screen is narrower than the default widths. A
     * tablet fits 6 covers in landscape and 5 in portrait, and a phone fits 4. It reserves 40 px
     * of gap on a tablet and 20 px on a phone. The odd height comes from width × ratio. Each
     * shorter slot subtracts its top margin from the odd height and converts the result back to a
     * width with / ratio. When the screen is wide enough, the inputs are returned unchanged.
     */
    private int[] setOriWidthIfScreenSmall(
            int originaleWidth,
            int originalHeight,

            int original2eWidth,
            int original2Height,

            int original4Width,
            int original4Height,

            int record2Margint,
            int record4Margint,

            int screenWidth) {

        if (MyApplication.instance.isPad) {
            if (DeviceInfoTool.screenIsLand()) {
                if (screenWidth <= originaleWidth * 6) {
                    originaleWidth = (screenWidth - 40) / 6;
                    originalHeight = (int) (originaleWidth * ratio);

                    original2Height = originalHeight - record2Margint;
                    original2eWidth = (int) (original2Height / ratio);

                    original4Height = originalHeight - record4Margint;
                    original4Width = (int) (original4Height / ratio);
                }
            } else {
                if (screenWidth <= originaleWidth * 5) {
                    originaleWidth = (screenWidth - 40) / 5;
                    originalHeight = (int) (originaleWidth * ratio);

                    original2Height = originalHeight - record2Margint;
                    original2eWidth = (int) (original2Height / ratio);

                    original4Height = originalHeight - record4Margint;
                    original4Width = (int) (original4Height / ratio);
                }
            }
        } else {
            // Example on a phone with ratio 1.34: if the screen is 720 px and the odd width is
            // 200, then 800 ≥ 720. The width becomes (720-20)/4 = 175 and the height becomes
            // (int)234.5 = 234. With a 20 px second-slot margin, that slot is 214 high and
            // (int)(214/1.34) = 159 wide.
            if (screenWidth <= originaleWidth * 4) {
                originaleWidth = (screenWidth - 20) / 4;
                originalHeight = (int) (originaleWidth * ratio);

                original2Height = originalHeight - record2Margint;
                original2eWidth = (int) (original2Height / ratio);

                original4Height = originalHeight - record4Margint;
                original4Width = (int) (original4Height / ratio);
            }
        }
        return new int[]{originaleWidth, originalHeight, original2eWidth, original2Height, original4Width, original4Height};
    }


    /**
     * Only the cover images are clickable, not their containers. Slots 5 and 6 are skipped on
     * phones because those views are null there.
     */
    private void setViews() {
        ivRecord1.setOnClickListener(this);
        ivRecord2.setOnClickListener(this);
        ivRecord3.setOnClickListener(this);
        ivRecord4.setOnClickListener(this);

        if (MyApplication.instance.isPad) {
            ivRecord5.setOnClickListener(this);
            ivRecord6.setOnClickListener(this);
        }
    }

    private void getViews(View view) {
        bgView = view;

        bgMask = view.findViewById(R.id.bs_bg_mask);

        defGroup = view.findViewById(R.id.bs_header_group);

        ivRecord1 = view.findViewById(R.id.iv_read_record1);
        ivRecord2 = view.findViewById(R.id.iv_read_record2);
        ivRecord3 = view.findViewById(R.id.iv_read_record3);
        ivRecord4 = view.findViewById(R.id.iv_read_record4);

        group1 = view.findViewById(R.id.rl_read_record1);
        group2 = view.findViewById(R.id.rl_read_record2);
        group3 = view.findViewById(R.id.rl_read_record3);
        group4 = view.findViewById(R.id.rl_read_record4);

        if (MyApplication.instance.isPad) {
            ivRecord5 = view.findViewById(R.id.iv_read_record5);
            ivRecord6 = view.findViewById(R.id.iv_read_record6);

            group5 = view.findViewById(R.id.rl_read_record5);
            group6 = view.findViewById(R.id.rl_read_record6);
        }
    }

    /**
     * Covers are 1.34 times as tall as they are wide on phones, and 1.33 times on tablets.
     */
    private void initWidthRatio() {
        ratio = 1.34;
        if (MyApplication.instance.isPad) {
            ratio = 1.33;
        }
    }

    /**
     * When resizeFlag is false, the given width and height are applied as they are. When it is
     * true, the width is ignored and a random height is chosen: h-60 to h-11 on a tablet, or h-50
     * to h-11 on a phone, because nextInt(n) returns 0..n-1. The width is then derived as height /
     * ratio.
     */
    private void setIvHeight(View view, int h, int w, boolean resizeFlag) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (resizeFlag) {
            int height;

            if (MyApplication.instance.isPad) {
                height = new Random().nextInt(50) + (h - 60);
            } else {
                height = new Random().nextInt(40) + (h - 50);
            }
            lp.height = height;
            lp.width = (int) (height / ratio);
        } else {
            lp.width = w;
            lp.height = h;
        }
        view.setLayoutParams(lp);
    }

    /**
     * The isPad guard avoids touching group5, which is null on phones. The same applies to group6
     * in hideIv6.
     */
    private void hideIv5() {
        if (MyApplication.instance.isPad) {
            group5.setVisibility(View.GONE);
        }
    }

    private void hideIv6() {
        if (MyApplication.instance.isPad) {
            group6.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a non-null list. With no records, the background is reset and the placeholder group
     * is shown. Otherwise the placeholder is hidden. Slots beyond the record count are then
     * hidden, and the remaining slots are filled in list order.
     */
    public void bindModel(ArrayList<ReadRecord> records) {
        boolean isLand = DeviceInfoTool.screenIsLand();

        this.records = records;

        int size = records.size();

        if(size == 0){
            setBg(null);
        }else{
            defGroup.setVisibility(View.GONE);
        }

        hideIV(size);

        setCover(records, isLand, size);
    }

    /**
     * Record i goes to slot i+1 and that slot's group is made visible. Indices from 6 upward match
     * no case and are ignored. Tablets request covers with the size argument 2 and phones with 1.
     */
    private void setCover(ArrayList<ReadRecord> readRecords, boolean isLand, int size) {
        for (int i = 0; i < size; i++) {
            Book book = readRecords.get(i).book;
            switch (i) {
                case 0:
                    group1.setVisibility(View.VISIBLE);

                    String coverUrl = ImageTool.getBookCoverUrl(
                            book.companyIdentifier,
                            book.identifier,
                            book.cover,
                            MyApplication.instance.isPad ? 2 : 1);
                    ImageTool.setImageUrl(ivRecord1, coverUrl, true);
                    break;
                case 1:
                    group2.setVisibility(View.VISIBLE);

                    coverUrl = ImageTool.getBookCoverUrl(
                            book.companyIdentifier,
                            book.identifier,
                            book.cover,
                            MyApplication.instance.isPad ? 2 : 1);
                    ImageTool.setImageUrl(ivRecord2, coverUrl, true);
                    break;
                case 2:
                    group3.setVisibility(View.VISIBLE);

                    coverUrl = ImageTool.getBookCoverUrl(
                            book.companyIdentifier,
                            book.identifier,
                            book.cover,
                            MyApplication.instance.isPad ? 2 : 1);
                    ImageTool.setImageUrl(ivRecord3, coverUrl, true);
                    break;
                case 3:
                    group4.setVisibility(View.VISIBLE);

                    coverUrl = ImageTool.getBookCoverUrl(
                            book.companyIdentifier,
                            book.identifier,
                            book.cover,
                            MyApplication.instance.isPad ? 2 : 1);
                    ImageTool.setImageUrl(ivRecord4, coverUrl, true);
                    break;
                case 4:
                    group5.setVisibility(View.VISIBLE);

                    coverUrl = ImageTool.getBookCoverUrl(
                            book.companyIdentifier,
                            book.identifier,
                            book.cover,
                            MyApplication.instance.isPad ? 2 : 1);
                    ImageTool.setImageUrl(ivRecord5, coverUrl, true);
                    break;
                // The sixth cover is shown only in landscape. In portrait its group is hidden even
                // when a sixth record exists.
                case 5:
                    if (isLand) {
                        group6.setVisibility(View.VISIBLE);

                        coverUrl = ImageTool.getBookCoverUrl(
                                book.companyIdentifier,
                                book.identifier,
                                book.cover,
                                MyApplication.instance.isPad ? 2 : 1);
                        ImageTool.setImageUrl(ivRecord6, coverUrl, true);
                    } else {
                        group6.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Hides every slot whose index is at or above size. For example, size 2 hides slots 3 to 6. A
     * size of 6 or more matches no case, so nothing is hidden.
     */
    private void hideIV(int size) {
        switch (size) {
            case 0:
                group1.setVisibility(View.GONE);
                group2.setVisibility(View.GONE);
                group3.setVisibility(View.GONE);
                group4.setVisibility(View.GONE);
                hideIv5();
                hideIv6();
                break;
            case 1:
                group2.setVisibility(View.GONE);
                group3.setVisibility(View.GONE);
                group4.setVisibility(View.GONE);
                hideIv5();
                hideIv6();
                break;
            case 2:
                group3.setVisibility(View.GONE);
                group4.setVisibility(View.GONE);
                hideIv5();
                hideIv6();
                break;
            case 3:
                group4.setVisibility(View.GONE);
                hideIv5();
                hideIv6();
                break;
            case 4:
                hideIv5();
                hideIv6();
                break;
            case 5:
                hideIv6();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ignore the tap if a long click is being handled, or if it follows a previous click too
        // quickly.
        if (BookshelfWorker.checkLongClick(adapter)) return;

        if (UITool.quickClick())
            return;

        ReadRecord record;
        // Each cover id maps to the record at the same index. This assumes bindModel has run with
        // enough records, which holds because hideIV hides the slots that have no record.
        switch (v.getId()) {
            case R.id.iv_read_record1:
                record = records.get(0);

                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
            case R.id.iv_read_record2:
                record = records.get(1);
                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
            case R.id.iv_read_record3:
                record = records.get(2);
                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
            case R.id.iv_read_record4:
                record = records.get(3);
                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
            case R.id.iv_read_record5:
                record = records.get(4);
                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
            case R.id.iv_read_record6:
                record = records.get(5);
                mOnRecordClickListener.onRecordClick(
                        record.book.id,
                        record.book.lastPageNo,
                        record.book.dStatus,
                        record.shidu,
                        record.book.name,
                        record.book.companyId,
                        record.book.companyIdentifier,
                        record.book.identifier
                );
                break;
        }
    }

    /**
     * Receives the fields needed to reopen a book at its last page, including the record's shidu
     * flag.
     */
    public interface OnRecordClickListener {
        void onRecordClick(int bookId, int pageNo, int dStatus, boolean shiDu, String bookName, int companyId, String companyIdentifier, String bookIdentifier);
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        mOnRecordClickListener = listener;
    }

    /**
     * A non-null bitmap becomes the header background; the mask is shown and the placeholder is
     * hidden. Null restores the bg_bs_header colour, hides the mask and shows the placeholder.
     * bindModel calls this with null when the list is empty.
     */
    public void setBg(Bitmap bm) {
        if (bm != null) {
            BitmapDrawable bd = new BitmapDrawable(MyApplication.instance.getResources(), bm);
            bgView.setBackground(bd);
            bgMask.setVisibility(View.VISIBLE);
            defGroup.setVisibility(View.GONE);
        } else {
            bgView.setBackgroundColor(
                    MyApplication.instance.getResources().getColor(
                            R.color.bg_bs_header));
            bgMask.setVisibility(View.GONE);
            defGroup.setVisibility(View.VISIBLE);
        }
    }
}

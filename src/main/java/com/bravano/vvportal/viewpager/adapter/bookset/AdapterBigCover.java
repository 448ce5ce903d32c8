/*
 * Builds one ViewPager page per book, each with a large cover image and an action button, both
 * sized to the width and height passed in. instantiateItem inflates a page and getAndSetViews
 * fills it. The cover comes from the app's memory cache when present, otherwise from the network,
 * and the book is stored as a tag on both views. Both views send clicks to the one onClick: the
 * cover opens the book, and the button opens it, asks the listener to log in, or passes the
 * discounted price to the listener for payment.
 */
package com.bravano.vvportal.viewpager.adapter.bookset;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.LocalNIV;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;

import java.util.ArrayList;

/**
 * One instance is the click listener for the button and the cover of every page it builds.
 */
public class AdapterBigCover extends PagerAdapter implements View.OnClickListener{

    private final LayoutInflater layoutInflater;

    private final Activity activity;

    private float realWidth;

    private float realHeight;

    private BookSetChannelClickListener channelClickListener;

    /**
     * The caller's list is kept by reference, not copied, so refreshData also clears and refills
     * that list. A null list becomes an empty one, giving getCount 0.
     */
    private final ArrayList<Book> bookList;

    public AdapterBigCover(Activity activity,float realWidth,float realHeight,ArrayList<Book> bookList,
                           BookSetChannelClickListener channelClickListener) {
        this.layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.channelClickListener = channelClickListener;
        if (bookList == null){
            this.bookList = new ArrayList<>();
        }else
            this.bookList = bookList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page shows exactly one book, so position runs from 0 to getCount() - 1.
        Book book = bookList.get(position);
        View view = layoutInflater.inflate(R.layout.fragment_big_cover, container ,false);
        getAndSetViews(view ,book);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so a plain identity
        // check is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager drop every existing page after notifyDataSetChanged, so
        // refreshData rebuilds all pages from the new list and no stale page is kept.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    private void getAndSetViews(View view ,Book book) {
        ImageView btnAction = view.findViewById(R.id.btn_big_cover_action);
        NetworkImageView ivBigCover = view.findViewById(R.id.iv_big_cover);

        ViewGroup.LayoutParams lp = ivBigCover.getLayoutParams();
        // The floats are truncated, e.g. 320.7f becomes 320 px. setLayoutParams is called so the
        // view lays out again with the changed size.
        lp.height = (int) realHeight;
        lp.width = (int) realWidth;
        ivBigCover.setLayoutParams(lp);
        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, 3);

        // The cache key is the MD5 of the cover URL. On a hit the bitmap is set directly and no
        // network load starts, which needs the cover view in this layout to be a LocalNIV.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
        if (bitmapFromCache != null) {
            ((LocalNIV) ivBigCover).setLocalImageBitmap(bitmapFromCache);
        } else {
            ImageTool.setImageUrl(ivBigCover ,coverUrl ,false);
        }

        // The book is stored on both views so a click handler can get it back from the clicked
        // view; alipay reads it from the button.
        btnAction.setTag(R.id.book_set_goods_obj ,book);
        ivBigCover.setTag(R.id.book_set_goods_obj ,book);

        setBtnAction(book, btnAction ,ivBigCover);

        btnAction.setOnClickListener(this);
        ivBigCover.setOnClickListener(this);
    }

    // charge: 3 = paid, 2 = free for members, 1 = free
    private void setBtnAction(Book book ,ImageView btnAction ,NetworkImageView ivBigCover) {
        // charge 3 shows read when payed is 2 and buy otherwise. charge 2 shows login only when
        // payed is 1 and the member type is 2, and read otherwise. charge 1 always shows read. Any
        // other charge leaves the freshly inflated button unchanged.
        if (book.charge == 3) {
            if(book.payed == 2){
                UITool.setBtnActionReadType(btnAction ,ivBigCover);
            }else{
                UITool.setBtnActionBuyType(btnAction ,ivBigCover);
            }
        } else if (book.charge == 2) {
            if (book.payed == 1 && MyApplication.instance.member.type == 2) {
                UITool.setBtnActionLoginType(btnAction ,ivBigCover);
            }else{
                UITool.setBtnActionReadType(btnAction ,ivBigCover);
            }
        } else if (book.charge == 1) {
            UITool.setBtnActionReadType(btnAction ,ivBigCover);
        }
    }

    public void refreshData(ArrayList<Book> newBooks) {
        // A null or empty list is ignored, so the pager keeps showing the previous books rather
        // than going blank.
        if (newBooks != null && !newBooks.isEmpty()) {
            bookList.clear();
            bookList.addAll(newBooks);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() returns true, the click is dropped. Because one listener serves
        // both views, the view id picks the action.
        if (!UITool.quickClick()){
            switch (v.getId()){
                case R.id.btn_big_cover_action:
                    actionClick(v);
                    break;
                case R.id.iv_big_cover:
                    UITool.bookSetOpenBook(v ,activity);
                    break;
            }
        }
    }

    private void actionClick(View v) {
        // Unboxing needs an Integer under this tag on the button. 0 opens the book, 1 asks for
        // login, 2 starts payment, and any other value does nothing.
        int freeType = (int) v.getTag(R.id.book_set_action_free_type);

        switch (freeType) {
            case 0:
                UITool.bookSetOpenBook(v ,activity);
                break;
            case 1:
                login();
                break;
            case 2:
                alipay(v);
                break;
        }
    }

    private void login() {
        // The listener is stored as given, so it must not be null when a login click arrives.
        channelClickListener.onClickToLogin();
    }

    private void alipay(View v) {
        Book book = (Book) v.getTag(R.id.book_set_goods_obj);

        if (book != null) {
            // Payment gets the discounted price as text, e.g. 12.5 becomes "12.5" and 10 becomes
            // "10.0". The second argument is always 1.
            double price = TextTool.calculateDiscountPrice(book);

            channelClickListener.onClickToPay(book.id,
                    1,
                    book.name,
                    String.valueOf(price),
                    book.companyIdentifier,
                    book.identifier,
                    book.companyId,
                    book.cover);
        }
    }
}

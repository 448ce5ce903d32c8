/*
 * Builds one ViewPager page per book, showing a large image, the name, the intro, the current and
 * original price, and an action button. instantiateItem inflates a page, and getAndSetViews fills
 * the texts, stores the book as a tag on the image and the button, and loads the cover from the
 * network. setBtnActionAndPrice uses the book's charge to choose both the button mode and the
 * price text. The one onClick handles both views: the image opens the book, and the button opens
 * it, asks the listener to log in, or sends the discounted price to the listener for payment.
 */
package com.bravano.vvportal.viewpager.adapter.bookset;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

import java.util.ArrayList;

/**
 * A single instance listens to clicks on the image and the button of every page.
 */
public class AdapterBigImg extends PagerAdapter implements View.OnClickListener{

    private final Activity activity;

    private final LayoutInflater layoutInflater;

    private BookSetChannelClickListener channelClickListener;

    /**
     * The list passed in is used directly, not copied; refreshData clears and refills it. A null
     * list becomes an empty one, giving 0 pages.
     */
    private final ArrayList<Book> bookList;

    public AdapterBigImg(Activity activity, ArrayList<Book> bookList,
                         BookSetChannelClickListener channelClickListener) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.channelClickListener = channelClickListener;
        if (bookList == null){
            this.bookList = new ArrayList<>();
        }else
            this.bookList = bookList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One book per page, so position is an index into bookList.
        Book book = bookList.get(position);
        View view = layoutInflater.inflate(R.layout.fragment_big_img, container ,false);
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
        // Pages are keyed by their root view, which instantiateItem returns.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE forces ViewPager to recreate every page after notifyDataSetChanged, so
        // refreshed books and prices are drawn again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    private void getAndSetViews(View view ,Book book) {
        NetworkImageView ivBigImg = view.findViewById(R.id.iv_big_img);
        ImageView btnAction = view.findViewById(R.id.btn_big_img_action);
        TextView tvName = view.findViewById(R.id.tv_big_img_book_name);
        TextView tvCurPrice = view.findViewById(R.id.tv_big_img_current_price);
        TextView tvOriPrice = view.findViewById(R.id.tv_big_img_original_price);
        TextView tvIntro = view.findViewById(R.id.tv_big_img_intro);

        ivBigImg.setOnClickListener(this);
        btnAction.setOnClickListener(this);
        // setFlags replaces all the paint's flags with these two, giving struck-through,
        // anti-aliased text for the original price.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        TextTool.setText(tvName ,book.name);
        TextTool.setText(tvIntro ,book.intro);
        // Both views carry the book so click handlers can read it from the view that was clicked.
        btnAction.setTag(R.id.book_set_goods_obj ,book);
        ivBigImg.setTag(R.id.book_set_goods_obj ,book);
        setBtnActionAndPrice(book ,btnAction ,ivBigImg ,tvCurPrice ,tvOriPrice);
        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, 3);
        // The cover size argument 3 matches the one used for the big cover pages.
        ImageTool.setImageUrl(ivBigImg ,coverUrl ,false);
    }

    // charge: 3 = paid, 2 = free for members, 1 = free
    private void setBtnActionAndPrice(Book book ,ImageView btnAction ,NetworkImageView ivBigImg ,
                                      TextView tvCurPrice ,TextView tvOriPrice) {
        Resources res = activity.getResources();
        // Paid books show the discounted price as the current price. The original price goes
        // through a helper that also gets that discounted price to compare against.
        if (book.charge == 3) {
            if(book.payed == 2){
                UITool.setBtnActionReadType(btnAction ,ivBigImg);
            }else{
                UITool.setBtnActionBuyType(btnAction ,ivBigImg);
            }
            double price = TextTool.calculateDiscountPrice(book);
            TextTool.setCurPrice(res ,tvCurPrice ,price);
            TextTool.setOriPricePriceWithRmbAndCompare(res ,tvOriPrice ,book.oriPrice ,price);
        } else if (book.charge == 2) {
            // Only payed == 1 combined with member type 2 shows the login button; every other
            // combination shows read. The price line shows the member-free string.
            if (book.payed == 1 && MyApplication.instance.member.type == 2) {
                UITool.setBtnActionLoginType(btnAction ,ivBigImg);
            }else{
                UITool.setBtnActionReadType(btnAction ,ivBigImg);
            }
            TextTool.setText(tvCurPrice ,res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res ,tvOriPrice ,book.oriPrice);
        } else if (book.charge == 1) {
            // Free books always show read plus the free string. A charge outside 1 to 3 leaves the
            // button and both prices as inflated.
            UITool.setBtnActionReadType(btnAction ,ivBigImg);
            TextTool.setText(tvCurPrice ,res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res ,tvOriPrice ,book.oriPrice);
        }
    }

    public void refreshData(ArrayList<Book> newBooks) {
        // Null or empty input is ignored, so the current pages stay as they are.
        if (newBooks != null && !newBooks.isEmpty()) {
            bookList.clear();
            bookList.addAll(newBooks);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks for which UITool.quickClick() returns true are dropped. Otherwise the view id
        // tells the button apart from the image.
        if (!UITool.quickClick()){
            switch (v.getId()){
                case R.id.btn_big_img_action:
                    actionClick(v);
                    break;
                case R.id.iv_big_img:
                    UITool.bookSetOpenBook(v ,activity);
                    break;
            }
        }
    }

    private void actionClick(View v) {

        // The cast fails unless an Integer is stored under this tag. 0 opens the book, 1 asks for
        // login, 2 starts payment, and other values are ignored.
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
        channelClickListener.onClickToLogin();
    }

    private void alipay(View v) {
        Book book = (Book) v.getTag(R.id.book_set_goods_obj);

        if (book != null) {
            // The same discounted price shown on the page is sent, formatted with String.valueOf,
            // e.g. 9.9 becomes "9.9". The second argument is always 1.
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

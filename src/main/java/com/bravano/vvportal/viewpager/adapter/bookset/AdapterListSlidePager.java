/*
 * Splits a book list into ViewPager pages of at most spanCount books. Each page holds a
 * RecyclerView with a spanCount-column grid, so it shows a single row. instantiateItem slices the
 * list with getBooksByPosition, and getAndSetViews gives that slice its own
 * BookSetListBookAdapter, built with the size flag, the listener and the image size. getCount
 * rounds the page count up so a last, partial page is included.
 */
package com.bravano.vvportal.viewpager.adapter.bookset;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetListBookAdapter;

import java.util.ArrayList;

public class AdapterListSlidePager extends PagerAdapter{

    private final Activity activity;

    private final boolean isBig;

    private BookSetChannelClickListener channelClickListener;

    /**
     * Both the number of books per page and the grid's column count; getCount divides by it.
     */
    private final int spanCount;

    private final float ivWidth;

    private final float ivHeight;

    private final LayoutInflater layoutInflater;

    /**
     * Kept by reference; a null list becomes an empty one, giving 0 pages.
     */
    private final ArrayList<Book> bookList;

    public AdapterListSlidePager(Activity activity, boolean isBig ,int spanCount,
                                 ArrayList<Book> bookList ,BookSetChannelClickListener channelClickListener,
                                 float ivWidth ,float ivHeight) {
        this.activity = activity;
        this.isBig = isBig;
        this.channelClickListener = channelClickListener;
        this.spanCount = spanCount;
        this.ivWidth = ivWidth;
        this.ivHeight = ivHeight;
        this.layoutInflater = LayoutInflater.from(activity);
        if (bookList == null){
            this.bookList = new ArrayList<>();
        }else
            this.bookList = bookList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int size = bookList.size();

        ArrayList<Book> books = getBooksByPosition(position ,size);

        View view = layoutInflater.inflate(R.layout.layout_book_set_list_slide, container ,false);
        getAndSetViews(view ,books);
        container.addView(view);
        return view;
    }

    private ArrayList<Book> getBooksByPosition(int position ,int size) {
        ArrayList<Book> books = new ArrayList<>();

        // A full page takes indexes spanCount * position onward. Example with spanCount 4 and 10
        // books: page 0 gets 0 to 3, page 1 gets 4 to 7, and page 2 fails 12 <= 10 and gets 8 to
        // 9.
        if((position + 1) * spanCount <= size){
            for(int i = 0 ; i < spanCount ; i++){
                books.add(bookList.get(spanCount * position + i));
            }
        }else{
            for(int i = position * spanCount ; i < size ; i++){
                books.add(bookList.get(i));
            }
        }
        return books;
    }

    private void getAndSetViews(View view,ArrayList<Book> books) {

        // A new adapter and layout manager are built for every page, so pages share no
        // RecyclerView state.
        BookSetListBookAdapter adapter = new BookSetListBookAdapter(activity ,isBig ,true,
                books , channelClickListener ,spanCount ,ivWidth ,ivHeight);

        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);

        RecyclerView rvSlider = view.findViewById(R.id.rv_list_slide);
        rvSlider.setHasFixedSize(true);//布局防止发生改变
        rvSlider.setLayoutManager(glManager);
        rvSlider.setAdapter(adapter);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every page be rebuilt after notifyDataSetChanged, so the
        // slices are recomputed from the new list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = bookList.size();
        int pageCount;
        if (size == 0) {
            pageCount = 0;
        } else {
            // Rounds up: 10 books with spanCount 4 give remainder 2 and 10 / 4 + 1 = 3 pages,
            // while 8 books give exactly 2.
            int remainder = size % spanCount;
            if (remainder == 0) {
                pageCount = size / spanCount;
            } else {
                pageCount = size / spanCount + 1;
            }
        }
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void refreshData(ArrayList<Book> newBooks) {
        if (newBooks != null && !newBooks.isEmpty()) {
            // Copying first keeps the update working when newBooks is bookList itself; clearing
            // bookList would otherwise empty the source before addAll. Null or empty input is
            // ignored.
            ArrayList<Book> books = new ArrayList<>(newBooks);
            bookList.clear();
            bookList.addAll(books);
            notifyDataSetChanged();
        }
    }
}

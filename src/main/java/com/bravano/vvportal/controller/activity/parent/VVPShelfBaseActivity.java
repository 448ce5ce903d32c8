package com.bravano.vvportal.controller.activity.parent;

import android.os.Bundle;

import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.fragment.data.DataFragment;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;

/**
 * Parent of the two main screens (BookStoreActivity, BookSetActivity): the current page, the time
 * of the first back press, the personal page's listener, the retained DataFragment that holds the
 * screens' data, and the bookshelf's series dialog.
 */
public class VVPShelfBaseActivity extends VVPBaseActivity {
    private static final String KEY_CUR_PAGE = "bundle_key_vvp_shelf_cur_page";
    private static final String TAG_DATA_HOLDER = "frag_tag_data_holder";
    private static final String TAG_SERIES_DIALOG = "frag_tag_series_dialog";

    /**
     * 0 recommend (the book set's home), 1 discover, 2 bookshelf, 3 personal. Restored before a
     * subclass's onCreate goes on after super.onCreate.
     */
    protected int bookshelfCurPage;

    /**
     * When back was last pressed at a root page; a second press within two seconds quits.
     */
    protected long backKeyTouchTime;

    protected OnPersonalPageSelectedListener onPersonalPageSelectedListener;

    private DataFragment dataFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bookshelfCurPage = savedInstanceState.getInt(KEY_CUR_PAGE, 0);
        }
        initDataFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_PAGE, bookshelfCurPage);
    }

    /**
     * The DataFragment retains itself, so after a recreation the one found by its tag still holds
     * the data. It is added at once, so its receiver is there before any page asks it for data.
     */
    private void initDataFragment() {
        dataFragment = (DataFragment) fragmentManager.findFragmentByTag(TAG_DATA_HOLDER);
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fragmentManager.beginTransaction().add(dataFragment, TAG_DATA_HOLDER).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    public DataFragment getDataFragment() {
        return dataFragment;
    }

    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener listener) {
        onPersonalPageSelectedListener = listener;
    }

    /**
     * Shows the books of a series from the bookshelf; payed is the series' pay state.
     */
    public void openSeriesDialog(int seriesId, int payed) {
        BookshelfSeriesFragment.getInstance(seriesId, payed).show(fragmentManager, TAG_SERIES_DIALOG);
    }
}

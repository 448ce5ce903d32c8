/*
 * Holds the store's discover page. A popular list and a category list live as child fragments in
 * their own containers, and the title bar switches which one is visible. Pages opened from them
 * are added by FragmentWorker to a third container and their tags pushed on fragStack. fragStack
 * and the selected list are saved in the instance state so checkFrag can restore them after
 * recreation. While any page is open the activity's pager scrolling is off, and popDisFrag and
 * popToDis turn it back on once the stack is empty.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.util.ArrayList;

/**
 * Page 1 of the store: the popular lists (DiscoverFragmentPop) and the categories
 * (DiscoverFragmentCategory) under one title bar, with its own stack of pages opened from them
 * (search, book and series detail, "more"), as RecommendFragment keeps for page 0.
 */
public class DiscoverFragment extends VVPBaseFragment implements OnDiscoverPageSelectedListener, View.OnClickListener,
        OnBookItemClickListener, OnSliderBtnMoreClickListener, OnOpenBookDetailListener, OnOpenSearchListener,
        OnOpenMoreListener, OnFragReturnClickListener, OnGetBookDetailDataListener {

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    private static final String KEY_CHILD_FRAG_LIST = "child_frag_list";
    private static final String KEY_SHOW_CATEGORY = "bundle_key_show_category";
    /**
     * The child lists are found by these tags after recreation, so getPopFragment returns the
     * restored instance and no second one is added.
     */
    private static final String TAG_POP = "frag_discover_pop";
    private static final String TAG_CATEGORY = "frag_discover_category";
    private static final String BACK_STACK = null;

    private BookStoreActivity mActivity;
    /**
     * Tags of the opened pages, oldest first; FragmentWorker receives this list on each add and
     * return.
     */
    public ArrayList<String> fragStack;
    private boolean showCategory;
    private TextView tvPop;
    private TextView tvCategory;
    /**
     * Made unique per creation with the clock; it tags the rank requests and cancels them in
     * onDestroy.
     */
    private String volleyTag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.setOnDiscoverPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_discover" + System.currentTimeMillis();
        if (savedInstanceState != null) {
            // After recreation the stack and the selected list come back; otherwise the stack
            // starts empty and, with showCategory false, the popular list shows.
            fragStack = savedInstanceState.getStringArrayList(KEY_CHILD_FRAG_LIST);
            showCategory = savedInstanceState.getBoolean(KEY_SHOW_CATEGORY);
        } else {
            fragStack = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CHILD_FRAG_LIST, fragStack);
        outState.putBoolean(KEY_SHOW_CATEGORY, showCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        tvPop = view.findViewById(R.id.tv_dis_pop);
        tvCategory = view.findViewById(R.id.tv_dis_category);
        tvPop.setOnClickListener(this);
        tvCategory.setOnClickListener(this);
        view.findViewById(R.id.btn_dis_search).setOnClickListener(this);

        FragmentManager fm = getChildFragmentManager();
        DiscoverFragmentPop pop = getPopFragment();
        DiscoverFragmentCategory category = getCategoryFragment();
        // Both lists are added in one transaction, so finding the popular one means the category
        // one exists too.
        if (pop == null) {
            pop = DiscoverFragmentPop.newInstance();
            category = DiscoverFragmentCategory.newInstance();
            fm.beginTransaction().add(R.id.frag_container_dis_pop, pop, TAG_POP)
                    .add(R.id.frag_container_dis_category, category, TAG_CATEGORY).commit();
        }
        // Set on every view creation, restored lists included, since listener fields are not kept
        // in saved state.
        pop.setClickListener(this, this);
        category.setOnOpenMoreListener(this);
        showList(view, showCategory);

        FragmentWorker.checkFrag(savedInstanceState, fm, fragStack, this, this, this, this, this);
        return view;
    }

    private DiscoverFragmentPop getPopFragment() {
        return (DiscoverFragmentPop) getChildFragmentManager().findFragmentByTag(TAG_POP);
    }

    private DiscoverFragmentCategory getCategoryFragment() {
        return (DiscoverFragmentCategory) getChildFragmentManager().findFragmentByTag(TAG_CATEGORY);
    }

    // 切换热门和分类
    private void showList(View view, boolean category) {
        // Stores the choice so onDiscoverPageSelected and the saved state follow it.
        showCategory = category;
        view.findViewById(R.id.frag_container_dis_pop).setVisibility(category ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.frag_container_dis_category).setVisibility(category ? View.VISIBLE : View.GONE);
        tvPop.setTextColor(category ? Color.LTGRAY : Color.WHITE);
        tvCategory.setTextColor(category ? Color.WHITE : Color.LTGRAY);
    }

    /**
     * The page was selected: the list that shows asks the server when its request is due.
     */
    @Override
    public void onDiscoverPageSelected() {
        // The category list is refreshed by a broadcast sent from the executor; the popular list
        // is asked directly with this page's Volley tag.
        if (showCategory) {
            refreshCategoryIfDue();
        } else {
            DiscoverFragmentPop pop = getPopFragment();
            if (pop != null) {
                pop.getRankData(volleyTag, true);
            }
        }
    }

    private void refreshCategoryIfDue() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // needSendRequest runs on the executor, and any exception there is only
                    // logged.
                    if (RequestWorker.needSendRequest(Const.API_ID_GET_CATEGORY)) {
                        BroadcastTool.sendLocalBroadcast(new Intent("action_refresh_category_data"));
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void refreshPopDataFromDb() {
        DiscoverFragmentPop pop = getPopFragment();
        if (pop != null) {
            // Reloads the popular list's data, passing true and false.
            pop.getDataFromFragment(true, false);
        }
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.tv_dis_pop:
                    // getView is not null here, since the click came from this view.
                    showList(getView(), false);
                    onDiscoverPageSelected();
                    break;
                case R.id.tv_dis_category:
                    showList(getView(), true);
                    onDiscoverPageSelected();
                    break;
                case R.id.btn_dis_search:
                    onOpenSearch(null);
                    break;
            }
        }
    }

    private void addToStack(String tag) {
        fragStack.add(tag);
        // The activity pager's scrolling stays off as long as a page is open.
        mActivity.setPagerScroll(false);
    }

    @Override
    public void onSliderItemClick(Book book) {
        // 点击了空白项 不处理
        if (book.id == -1)
            return;
        onOpenBookDetail(book);
    }

    @Override
    public void onSliderBtnMoreCLick(int id, String identifier, String title) {
        // The slider's "more" button always opens a book list.
        onOpenMore(id, identifier, Const.MORE_TYPE_BOOK, title);
    }

    @Override
    public void onOpenBookDetail(Book book) {
        // The keyboard is hidden before the detail opens, for example when opened from a search
        // page.
        FragmentWorker.hideInput(mActivity);
        // The detail page gets this fragment as its search, return and detail-data listener, which
        // are the three that BookDetailFragment.setFragClickListeners keeps.
        addToStack(FragmentWorker.addBookDetailFragment(getChildFragmentManager(), book.id, book.companyId, book.companyIdentifier,
                book.identifier, BACK_STACK, R.id.frag_container_dis, this, this, this, this, this, fragStack));
    }

    @Override
    public void onOpenSearch(String word) {
        addToStack(FragmentWorker.addSearchFrag(getChildFragmentManager(), word, BACK_STACK, R.id.frag_container_dis, this, fragStack));
    }

    @Override
    public void onOpenMore(int id, String identifier, int type, String title) {
        addToStack(FragmentWorker.addMoreFragment(getChildFragmentManager(), id, identifier, type, title, BACK_STACK,
                R.id.frag_container_dis, this, this, this, fragStack));
    }

    @Override
    public void onReturnClick() {
        popDisFrag();
    }

    @Override
    public void OnGetBookDetailData() {
        // After a detail loads, both the popular list here and the recommend page re-read their
        // data from the database.
        refreshPopDataFromDb();
        mActivity.refreshRecDataFromDb();
    }

    /**
     * Back on this page: pops one opened page; true when none was open (the root shows).
     */
    public boolean popDisFrag() {
        FragmentManager manager = getChildFragmentManager();
        // Worked: with two pages open, count 2 drops the last tag and scrolling stays off; with
        // one, count 1 turns scrolling back on. With none, the stack is cleared and true tells the
        // caller nothing was popped.
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            fragStack.clear();
            return true;
        }
        if (count == 1) {
            mActivity.setPagerScroll(true);
        }
        // The size check keeps an empty fragStack from throwing when it is out of step with the
        // back stack.
        if (fragStack.size() > 0) {
            fragStack.remove(fragStack.size() - 1);
        }
        FragmentWorker.returnFrag(manager, count, fragStack);
        return false;
    }

    // 返回最底层
    public void popToDis() {
        // Pops every opened page and clears the stack together, so both are empty again.
        FragmentWorker.popToRecDisTop(getChildFragmentManager());
        fragStack.clear();
        mActivity.setPagerScroll(true);
    }
}

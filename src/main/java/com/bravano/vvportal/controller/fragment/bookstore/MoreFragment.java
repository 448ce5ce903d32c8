/*
 * Shows a grid of books fetched a page at a time with RequestWorker.getMoreList. A page is
 * requested when the view is first built with nothing loaded, when the grid is scrolled to its
 * last item, or when the state text is tapped. Each of these goes through loadNextPage, which
 * shares loadedPage, loading and lastPage so that requests never overlap and stop after a short
 * page. Requests carry a tag built from the index argument, and onDestroy cancels them. Each
 * onCreateView builds a new adapter from a copy of the books already loaded, so they are shown
 * again without asking the server.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.MoreAdapter;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.util.ArrayList;

/**
 * The "more" list over a store tab: the books of a series (type 0, from a slider's "more"), of a
 * category (1) or of a parent category (2), a page at a time as the list is scrolled to its end.
 */
public class MoreFragment extends VVPBaseFragment implements View.OnClickListener {
    /** The server's page size for get_more_list: a shorter page is the last. */
    public static final int PAGE_SIZE = 6;

    private BookStoreActivity mActivity;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    /**
     * id, identifier and type come from the arguments in onCreate and are passed unchanged to
     * every getMoreList call.
     */
    private int id, type;
    private String identifier, volleyTag;
    /**
     * Number of pages added to the adapter. It is 0 until the first success, which makes
     * onCreateView request a page and loadNextPage show the loading text. It lives on the
     * fragment, so it outlasts a rebuilt view.
     */
    private int loadedPage;
    /**
     * loading is true from sending a request until its callback runs. lastPage turns true on a
     * short page, so no more requests are made.
     */
    private boolean loading, lastPage;
    private MoreAdapter adapter;
    private GridLayoutManager layoutManager;
    private TextView tvState;

    public static MoreFragment newInstance(int id, String identifier, int type, String title, long index) {
        MoreFragment f = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("identifier", identifier);
        args.putInt("type", type);
        args.putString("title", title);
        args.putLong("index", index);
        f.setArguments(args);
        return f;
    }

    public void setFragClickListeners(OnOpenSearchListener onOpenSearchListener, OnOpenBookDetailListener onOpenBookDetailListener,
                                      OnFragReturnClickListener fragReturnClickListener) {
        mOnOpenSearchListener = onOpenSearchListener;
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnFragReturnClickListener = fragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getArguments().getInt("id");
        identifier = getArguments().getString("identifier");
        type = getArguments().getInt("type");
        // The index makes the tag differ between fragments made with different indexes, so
        // cancelAll in onDestroy reaches only this fragment's requests.
        volleyTag = "frag_more" + getArguments().getLong("index");
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        TextTool.setText((TextView) view.findViewById(R.id.tv_more_title), getArguments().getString("title"));
        view.findViewById(R.id.btn_more_return).setOnClickListener(this);
        view.findViewById(R.id.btn_more_search).setOnClickListener(this);
        tvState = view.findViewById(R.id.tv_more_state);
        tvState.setOnClickListener(this);

        RecyclerView rv = view.findViewById(R.id.rv_more);
        layoutManager = UITool.getMoreGridLayoutManager(mActivity);
        rv.setLayoutManager(layoutManager);
        // A fresh list each time: the adapter keeps the list it is given.
        ArrayList<Book> books = adapter == null ? null : new ArrayList<>(adapter.getBooks());
        adapter = new MoreAdapter(mActivity, books, mOnOpenBookDetailListener);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With an empty list the right side is -1, and findLastVisibleItemPosition also
                // gives -1 (no position), so even a layout pass asks for a page. Repeated calls
                // are harmless because loadNextPage returns while loading or after the last page.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });

        // Only while nothing has loaded. A first load that failed leaves this at 0, so a rebuilt
        // view tries again.
        if (loadedPage == 0) {
            loadNextPage();
        }
        return view;
    }

    private void loadNextPage() {
        if (loading || lastPage) {
            return;
        }
        if (!RequestWorker.networkIsAvailable()) {
            showState(R.string.store_load_fail);
            return;
        }
        loading = true;
        // Later pages load without changing the state text.
        if (loadedPage == 0) {
            showState(R.string.store_loading);
        }
        // Captured so loadedPage moves only when this page succeeds. A failed page 3 leaves
        // loadedPage at 2, and the next call asks for 3 again.
        final int page = loadedPage + 1;
        RequestWorker.getMoreList(volleyTag, id, identifier, type, page, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                // Cleared before anything else, so later scrolls can request again whether parsing
                // succeeds or fails.
                loading = false;
                ArrayList<Book> books = null;
                try {
                    books = ResponseWorker.parseBookList(response);
                } catch (Exception e) {
                    LogTool.error(e);
                }
                // A parse exception and a null result are both handled as a failed request.
                if (books == null) {
                    onError();
                    return;
                }
                loadedPage = page;
                // With 6 per page, 4 books ends paging. A last page of exactly 6 leaves this
                // false, so one more request follows; it returns 0 books, and then paging ends.
                lastPage = books.size() < PAGE_SIZE;
                adapter.addData(books);
                // The empty text appears only when the first page brings no books, since later
                // pages only add to a non-empty list.
                if (adapter.getItemCount() == 0) {
                    showState(R.string.store_more_empty);
                } else {
                    tvState.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                loading = false;
                // With nothing on screen the failure text is shown and can be tapped to retry.
                // With books shown they stay, and only a toast appears.
                if (adapter.getItemCount() == 0) {
                    showState(R.string.store_load_fail);
                } else {
                    mActivity.networkErrorToast();
                }
            }
        });
    }

    private void showState(int text) {
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_more_return:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_more_search:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            // Retries through the same guards, so a tap during a load or after the last page does
            // nothing.
            case R.id.tv_more_state:
                loadNextPage();
                break;
        }
    }
}

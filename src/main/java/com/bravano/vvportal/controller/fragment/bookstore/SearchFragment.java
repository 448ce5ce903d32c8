/*
 * Runs book searches and shows the suggestion words. When the view is built, it asks by local
 * broadcast for the keywords and the history. SearchReceiver puts the answers into two
 * WordAdapters, and getKeywordFromServer may refresh the stored keywords first. A search comes
 * from the word argument, the go button, the keyboard's search action or a tapped word. It records
 * the word, hides the word panel and fills resultAdapter from the server, with tvState showing
 * loading, failure or no result. volleyTag marks every request, including the keyword request. It
 * is cancelled before each search and in onDestroy, where the receiver registered in onCreate is
 * also removed.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.SearchResultAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.FragmentWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.util.ArrayList;

/**
 * The search page over a store tab: the server's keywords and the member's search history (both
 * from the database through DataFragment) until a search is made, then the books that match; a
 * result opens its detail page. Cancel goes back like the back key.
 */
public class SearchFragment extends VVPBaseFragment implements View.OnClickListener {
    private BookStoreActivity mActivity;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    private String volleyTag;
    private EditText etSearch;
    private View wordsPanel;
    private RecyclerView rvResult;
    private TextView tvState;
    /**
     * keywordAdapter fills a three-column grid and recordAdapter a single column. Both are filled
     * only through SearchReceiver.
     */
    private WordAdapter keywordAdapter, recordAdapter;
    private SearchResultAdapter resultAdapter;
    /**
     * Registered in onCreate and removed in onDestroy, so it lives longer than any one view.
     */
    private SearchReceiver mReceiver;

    public static SearchFragment newInstance(String word, long index) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("word", word);
        args.putLong("index", index);
        f.setArguments(args);
        return f;
    }

    public void setFragClickListeners(OnOpenBookDetailListener openBookDetailListener) {
        mOnOpenBookDetailListener = openBookDetailListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volley tag for the keyword and search requests. The index keeps it apart from other
        // search fragments' tags.
        volleyTag = "frag_search" + getArguments().getLong("index");
        mReceiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter();
        // The two actions the keyword and history lists are answered on.
        filter.addAction("action_search_return_keyword");
        filter.addAction("action_search_return_record");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        etSearch = view.findViewById(R.id.et_search);
        wordsPanel = view.findViewById(R.id.ll_search_words);
        tvState = view.findViewById(R.id.tv_search_state);
        view.findViewById(R.id.btn_search_go).setOnClickListener(this);
        view.findViewById(R.id.btn_search_cancel).setOnClickListener(this);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(etSearch.getText().toString());
                    // Returning true consumes the search key. Any other editor action goes to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        keywordAdapter = new WordAdapter();
        RecyclerView rvKeyword = view.findViewById(R.id.rv_search_keyword);
        rvKeyword.setLayoutManager(new GridLayoutManager(mActivity, 3));
        rvKeyword.setAdapter(keywordAdapter);
        recordAdapter = new WordAdapter();
        RecyclerView rvRecord = view.findViewById(R.id.rv_search_record);
        rvRecord.setLayoutManager(new LinearLayoutManager(mActivity));
        rvRecord.setAdapter(recordAdapter);

        // Starts without results; each search refills it.
        resultAdapter = new SearchResultAdapter(mActivity, null, mOnOpenBookDetailListener);
        rvResult = view.findViewById(R.id.rv_search_result);
        rvResult.setLayoutManager(UITool.getMoreGridLayoutManager(mActivity));
        rvResult.setAdapter(resultAdapter);

        // Sent only after both WordAdapters exist, since the answers are put into them.
        BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_keyword"));
        BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_record"));
        // Independent of the broadcasts above: new keywords, if fetched, arrive through a second
        // request for keywords.
        getKeywordFromServer();

        // A null or empty word, as from onOpenSearch(null), leaves the page on the word lists.
        String word = getArguments().getString("word");
        if (!TextUtils.isEmpty(word)) {
            etSearch.setText(word);
            search(word);
        }
        return view;
    }

    /** Fetches the keywords when api 6's interval has passed; they reach the page from the database. */
    private void getKeywordFromServer() {
        // Without a network nothing is fetched, and the stored keywords stay on the page.
        if (!RequestWorker.networkIsAvailable()) {
            return;
        }
        // The request check and the sending both run on the executor, not on the main thread.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (RequestWorker.needSendRequest(Const.API_ID_GET_KEYWORD)) {
                        RequestWorker.getKeyword(volleyTag, new VVPRequestCallback() {
                            @Override
                            public void onResponse(final String response) {
                                // Parsing and saving go back to the executor rather than running
                                // in the callback.
                                MyApplication.instance.executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveKeyword(response);
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment and can finish after the fragment is gone.
     * After saving, it asks for the keywords again so the new list reaches any open page through
     * SearchReceiver.
     */
    private static void saveKeyword(String response) {
        try {
            ArrayList<String> words = ResponseWorker.parseKeyword(response);
            // A null list saves nothing and sends no broadcast.
            if (words != null) {
                BookStoreAndSetDAO.getInstance().saveKeywordList(words);
                BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_keyword"));
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /** Searches the server for the word (trimmed; nothing for an empty one) and records it in the history. */
    public void search(String word) {
        // For example, "  cat " becomes "cat", and "   " becomes empty, so nothing happens.
        final String w = word.trim();
        if (w.isEmpty()) {
            return;
        }
        FragmentWorker.hideInput(mActivity);
        // The member id is read here, before the task is queued, and the task inserts with that
        // value.
        final int memberId = MyApplication.instance.member.id;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The word is saved before the network check below, so it enters the history
                    // even when the search cannot be sent.
                    BookStoreAndSetDAO.getInstance().insertSearchRecord(memberId, w);
                    BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_record"));
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });

        // The panel is hidden and old results are cleared before the network check, so results for
        // an earlier word never stay beside a new one.
        wordsPanel.setVisibility(View.GONE);
        resultAdapter.clearData();
        if (!RequestWorker.networkIsAvailable()) {
            showState(getString(R.string.store_load_fail));
            return;
        }
        showState(getString(R.string.store_loading));
        // Drops a search still pending, so a slower earlier answer cannot replace this one. The
        // keyword request shares the tag, so it is dropped too.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        RequestWorker.search(volleyTag, w, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                ArrayList<Book> books = null;
                try {
                    books = ResponseWorker.parseBookList(response);
                } catch (Exception e) {
                    LogTool.error(e);
                }
                // Both a parse exception and a null list fall back to the failure text.
                if (books == null) {
                    onError();
                } else {
                    resultAdapter.refreshData(books);
                    if (books.isEmpty()) {
                        // The no-result text is formatted with the trimmed word.
                        showState(getString(R.string.store_search_no_result, w));
                    } else {
                        tvState.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError() {
                showState(getString(R.string.store_load_fail));
            }
        });
    }

    private void showState(String text) {
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_search_go:
                search(etSearch.getText().toString());
                break;
            case R.id.btn_search_cancel:
                // The keyboard is hidden before leaving, then the activity's back handling closes
                // the page.
                FragmentWorker.hideInput(mActivity);
                mActivity.onBackPressed();
                break;
            // Only the word rows set this listener besides the two buttons, so the view is a word
            // row. The cast relies on the row's root being a TextView, as onBindViewHolder does.
            default:
                // a keyword or a word of the history
                String word = ((TextView) v).getText().toString();
                etSearch.setText(word);
                search(word);
                break;
        }
    }

    /**
     * Both answers carry their list in the same extra. Any action other than the keyword one is
     * taken as the history, since only these two are registered.
     */
    class SearchReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> words = (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data");
            if ("action_search_return_keyword".equals(intent.getAction())) {
                keywordAdapter.refreshData(words);
            } else {
                recordAdapter.refreshData(words);
            }
        }
    }

    /** Words as tappable rows: the keywords or the history. */
    class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<String> words = new ArrayList<>();

        /**
         * Copies into its own list, so later changes to the given list don't reach the rows. A
         * null list empties it.
         */
        void refreshData(ArrayList<String> list) {
            words.clear();
            if (list != null) {
                words.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_search_word, parent, false);
            // Every row reports to the fragment's onClick, which searches for the row's text.
            view.setOnClickListener(SearchFragment.this);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(words.get(position));
        }

        @Override
        public int getItemCount() {
            return words.size();
        }
    }
}

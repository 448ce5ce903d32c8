/*
 * Shows one store book's details on a page that asks a worker for the book and waits for the
 * answer as a local broadcast. onCreate reads the ids from the arguments and builds a tag from the
 * index. That tag is the request tag and also the suffix of the worker's success and fail actions,
 * so each detail page only handles its own answers. A successful BookDetail is kept in a field, so
 * a view rebuilt later shows it without a new request. Login, logout and payment broadcasts make
 * the page ask again, and the action button is chosen from the book's charge, its payed value and
 * the member type.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

/**
 * A book's detail page over a store tab: the book from the server (paid state corrected from the
 * local orders), its tags, and buttons to add it to the bookshelf and to read, log in or buy as its
 * charge and the member allow.
 */
public class BookDetailFragment extends VVPBaseFragment implements View.OnClickListener {
    /**
     * Flags carried as the key_worker_flag extra; they tell the receiver whether a worker
     * broadcast answers the book info request or the add-to-bookshelf call.
     */
    private static final int FLAG_BOOK_INFO = 20;
    private static final int FLAG_ADD_COLL = 22;

    /** What the action button does. */
    public static final int ACTION_READ = 0;
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_BUY = 2;

    private BookStoreActivity mActivity;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;
    private OnGetBookDetailDataListener mOnGetBookDetailDataListener;

    /**
     * Taken from the arguments in onCreate and sent with every book info request.
     */
    private int bookId, companyId;
    private String companyIdentifier, identifier;
    /**
     * Per-page tag; for example index 3 gives frag_detail3. It suffixes the worker broadcast
     * actions and is the tag whose requests are cancelled in onDestroy.
     */
    private String tag;
    /**
     * Last successful answer. It is null until the first one arrives and outlives the view, so
     * onCreateView can show it at once.
     */
    private BookDetail bookDetail;
    /**
     * Button mode computed by showBook and read by onActionClick, so a click acts on the mode last
     * shown.
     */
    private int action;

    private View content, markLayout, tvMark;
    private ViewGroup markGroup;
    private NetworkImageView ivCover;
    private TextView tvName, tvAuthor, tvPage, tvCurPrice, tvOriPrice, tvIntro, tvAddCol, tvAction, tvState;
    private DetailReceiver mReceiver;

    /**
     * The index only feeds the tag, so two detail pages open at once need different indexes to
     * keep their broadcasts apart.
     */
    public static BookDetailFragment newInstance(int bookId, int companyId, String companyIdentifier, String identifier, long index) {
        BookDetailFragment f = new BookDetailFragment();
        Bundle args = new Bundle();
        args.putInt("book_id", bookId);
        args.putInt("company_id", companyId);
        args.putString("company_identifier", companyIdentifier);
        args.putString("identifier", identifier);
        args.putLong("index", index);
        f.setArguments(args);
        return f;
    }

    /**
     * The page uses search (its tags and search button), return and the detail-data listener; it
     * opens neither another book nor a "more" list.
     */
    public void setFragClickListeners(OnOpenSearchListener openSearchListener, OnOpenBookDetailListener openBookDetailListener,
                                      OnOpenMoreListener openMoreListener, OnFragReturnClickListener fragReturnClickListener,
                                      OnGetBookDetailDataListener onGetBookDetailDataListener) {
        mOnOpenSearchListener = openSearchListener;
        mOnFragReturnClickListener = fragReturnClickListener;
        mOnGetBookDetailDataListener = onGetBookDetailDataListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException under any other activity; the page later calls
        // thirdLogin, showPayFragment and toastAppError on it.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        bookId = args.getInt("book_id");
        companyId = args.getInt("company_id");
        companyIdentifier = args.getString("company_identifier");
        identifier = args.getString("identifier");
        tag = "frag_detail" + args.getLong("index");

        // The receiver lives from onCreate to onDestroy rather than with the view, so answers
        // arriving while no view exists still update bookDetail.
        mReceiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_detail_success" + tag);
        filter.addAction("action_worker_detail_fail" + tag);
        filter.addAction("action_login_success");
        filter.addAction("action_logout_success");
        filter.addAction("action_book_pay_success");
        filter.addAction("action_series_pay_success");
        filter.addAction("action_pay_duplicate");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Requests made under this page's tag are cancelled first, then the receiver is removed.
        MyApplication.instance.mRequestQueue.cancelAll(tag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
        content = view.findViewById(R.id.sv_book_detail);
        ivCover = view.findViewById(R.id.iv_book_detail_cover);
        tvName = view.findViewById(R.id.tv_book_detail_name);
        tvAuthor = view.findViewById(R.id.tv_book_detail_author);
        tvPage = view.findViewById(R.id.tv_book_detail_page);
        tvCurPrice = view.findViewById(R.id.tv_book_detail_cur_price);
        tvOriPrice = view.findViewById(R.id.tv_book_detail_ori_price);
        // setFlags replaces the paint's flags, leaving strike-through plus anti-aliasing for the
        // original price.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvIntro = view.findViewById(R.id.tv_book_detail_intro);
        markLayout = view.findViewById(R.id.ll_book_detail_mark);
        markGroup = view.findViewById(R.id.fl_book_detail_mark);
        tvMark = view.findViewById(R.id.tv_book_detail_mark);
        tvAddCol = view.findViewById(R.id.tv_book_detail_add_col);
        tvAction = view.findViewById(R.id.tv_book_detail_action);
        tvState = view.findViewById(R.id.tv_book_detail_state);

        view.findViewById(R.id.btn_book_detail_return).setOnClickListener(this);
        view.findViewById(R.id.btn_book_detail_search).setOnClickListener(this);
        tvAddCol.setOnClickListener(this);
        tvAction.setOnClickListener(this);
        tvState.setOnClickListener(this);

        // A kept answer is shown straight away; otherwise the new view starts in the loading state
        // and a request goes out.
        if (bookDetail != null) {
            showBook();
        } else {
            getBookInfo();
        }
        return view;
    }

    /**
     * Hides the content and shows the loading text in tvState first. With no network it switches
     * at once to the fail text, which is clickable and calls this method again.
     */
    private void getBookInfo() {
        content.setVisibility(View.GONE);
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.store_loading);
        if (!RequestWorker.networkIsAvailable()) {
            showFail();
            return;
        }
        // The response is not shown here. It is handed on with the tag, FLAG_BOOK_INFO and the
        // member id, and the receiver below waits for the detail success or fail broadcast with
        // that tag and flag.
        DetailWorker.getBookInfo(false, companyId, companyIdentifier, identifier, bookId, tag, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                DetailWorker.parseBookInfoInDetailFrag(tag, FLAG_BOOK_INFO, response, MyApplication.instance.member.id);
            }

            @Override
            public void onError() {
                showFail();
            }
        });
    }

    private void showFail() {
        // The error callback and the receiver can run while no view exists; in that case nothing
        // is changed.
        if (getView() == null) {
            return;
        }
        content.setVisibility(View.GONE);
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.store_load_fail);
    }

    /**
     * Needs bookDetail set and a view built, and each caller checks for them first. It rewrites
     * every view and both buttons each time, so a call after bookDetail changes leaves nothing of
     * the earlier state.
     */
    private void showBook() {
        Book book = bookDetail.book;
        Resources res = getResources();
        content.setVisibility(View.VISIBLE);
        tvState.setVisibility(View.GONE);

        // Pads ask for cover size 2, phones for size 1.
        ImageTool.setImageUrl(ivCover, ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover,
                MyApplication.instance.isPad ? 2 : 1), true);
        TextTool.setText(tvName, book.name);
        TextTool.setText(tvAuthor, res.getString(R.string.store_book_author, book.author));
        TextTool.setText(tvPage, res.getString(R.string.store_book_page, book.page));
        TextTool.setText(tvIntro, book.intro);
        DetailWorker.setBookMark(bookDetail, mActivity, markGroup, markLayout, tvMark, this);

        double price = TextTool.calculateDiscountPrice(book);
        // Charge 1 and 2 put a label where the current price goes and show the discounted price as
        // the original one. Any other charge shows the discounted price and hands oriPrice
        // together with it to a helper that compares them.
        if (book.charge == 1 || book.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(book.charge == 1 ? R.string.book_charge_free : R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else {
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPricePriceWithRmbAndCompare(res, tvOriPrice, book.oriPrice, price);
        }

        // Once the book is on the bookshelf the button is made unclickable, so a second add cannot
        // be sent from it.
        if (bookDetail.coll == Const.COLL_COLL) {
            tvAddCol.setClickable(false);
            tvAddCol.setText(R.string.has_add_collection);
            tvAddCol.setTextColor(res.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
        } else {
            tvAddCol.setClickable(true);
            tvAddCol.setText(R.string.book_detail_add_bookshelf);
            tvAddCol.setTextColor(res.getColor(R.color.book_detail_add_bookshelf_phone_text));
        }

        // The member type is read on every showBook. Login and logout broadcasts lead to a new
        // request and then showBook, which updates the button.
        action = getAction(book, MyApplication.instance.member.type);
        if (action == ACTION_READ) {
            tvAction.setText(R.string.read);
            tvAction.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
        } else {
            tvAction.setText(action == ACTION_LOGIN ? R.string.book_detail_login : R.string.book_detail_buy);
            tvAction.setBackground(res.getDrawable(R.drawable.bg_corner_price));
        }
    }

    /**
     * Free books are read; member-free books are read by members and logged in to by guests (type
     * 2) who have not paid; paid books are read once bought (payed 2) and bought otherwise.
     */
    private static int getAction(Book book, int memberType) {
        // Worked cases: charge 2, payed 1 and member type 2 give ACTION_LOGIN; the same book with
        // payed 2, or with any other member type, gives ACTION_READ.
        if (book.charge == 2) {
            return (book.payed == 1 && memberType == 2) ? ACTION_LOGIN : ACTION_READ;
        }
        // Charge 3 with payed 2 gives ACTION_READ and with any other payed value ACTION_BUY. Every
        // charge other than 2 or 3, such as 1, falls through to ACTION_READ.
        if (book.charge == 3) {
            return book.payed == 2 ? ACTION_READ : ACTION_BUY;
        }
        return ACTION_READ;
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick reports a quick repeat, the click is ignored.
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_book_detail_return:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_book_detail_search:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            case R.id.tv_book_detail_state:
                getBookInfo();
                break;
            case R.id.tv_book_detail_add_col:
                // The add is answered by a detail success broadcast with FLAG_ADD_COLL, which
                // marks the book as on the shelf. A fail broadcast for it only shows the app error
                // toast.
                Book b = bookDetail.book;
                DetailWorker.addCollection(tag, FLAG_ADD_COLL, MyApplication.instance.member.id, b.id, Const.ITEM_TYPE_BOOK, b.companyId, b.companyIdentifier, b.identifier);
                break;
            case R.id.tv_book_detail_action:
                onActionClick(bookDetail.book);
                break;
            // The cast throws ClassCastException for a clicked view that is not a TextView.
            default:
                // a tag chip: search for its word
                mOnOpenSearchListener.onOpenSearch(((TextView) v).getText().toString());
                break;
        }
    }

    private void onActionClick(Book book) {
        if (action == ACTION_READ) {
            BookViewerWorker.getInstance().openBookLoadingAct(mActivity, book.id, false, false, book.companyId, book.companyIdentifier, book.identifier);
        } else if (action == ACTION_LOGIN) {
            mActivity.thirdLogin();
        } else {
            // The pay page gets the discounted price computed as in showBook, turned into text by
            // String.valueOf (12.5 gives "12.5"), with 1 as the second argument.
            mActivity.showPayFragment(book.id, 1, book.name, String.valueOf(TextTool.calculateDiscountPrice(book)),
                    book.companyIdentifier, book.identifier, book.companyId, book.cover);
        }
    }

    /**
     * Worker answers for this page's tag are handled first. Every other registered action (login,
     * logout and the three payment ones) leads to a fresh request, but only when a view exists.
     */
    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("action_worker_detail_success" + tag)) {
                int flag = intent.getIntExtra("key_worker_flag", 0);
                if (flag == FLAG_BOOK_INFO) {
                    BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");
                    // A parsed answer whose server status is not success is shown as a failed
                    // load, and bookDetail keeps its previous value.
                    if (detail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
                        bookDetail = detail;
                        // Without a view the detail is only kept, and onCreateView shows it later.
                        if (getView() != null) {
                            showBook();
                        }
                        // The book is stored now: the tab reloads its lists.
                        if (mOnGetBookDetailDataListener != null) {
                            mOnGetBookDetailDataListener.OnGetBookDetailData();
                        }
                    } else {
                        showFail();
                    }
                } else if (flag == FLAG_ADD_COLL && bookDetail != null) {
                    bookDetail.coll = Const.COLL_COLL;
                    // The coll value is set locally instead of asking the server again, then
                    // BroadcastTool.sendBSRefresh is sent.
                    BroadcastTool.sendBSRefresh();
                    if (getView() != null) {
                        showBook();
                    }
                }
            } else if (intentAction.equals("action_worker_detail_fail" + tag)) {
                // A failed book info load shows the fail text. Any other failed request only shows
                // a toast and leaves the page as it was.
                if (intent.getIntExtra("key_worker_flag", 0) == FLAG_BOOK_INFO) {
                    showFail();
                } else {
                    mActivity.toastAppError();
                }
            } else if (getView() != null) {
                // logged in or out, or paid: the paid state may have changed
                getBookInfo();
            }
        }
    }
}

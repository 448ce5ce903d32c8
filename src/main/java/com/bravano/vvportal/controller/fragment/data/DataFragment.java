/*
 * Acts as a retained, view-less data broker: other screens send local broadcasts asking for book
 * set, recommendation, discovery, category, service, bookshelf, series, purchase, message and
 * search data, and each request is answered by a matching local broadcast. DataFragReceiver takes
 * each request and sends it to a handler, which reads flags from the intent, runs the DAO query on
 * the application executor and then broadcasts the reply, mostly under the extra
 * "key_data_frag_data". Four lists are cached in fields and only reloaded on demand or when empty.
 * It also keeps view state (positions, blurred bitmaps) so screens can restore it.
 */
package com.bravano.vvportal.controller.fragment.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DataFragment extends VVPBaseFragment {
    //书籍浏览子项位置保存的数组
    private SparseIntArray holderPositionList;

    //轮播图布局在子项位置保存的数组
    private SparseArray<SparseIntArray> holderViewPagerPositionArray;

    //书籍详情模糊图片
    private Bitmap singleBlurBitmap;

    /**
     * Cover URL that singleBlurBitmap was made from; it acts as the lookup key in
     * getSingleBlurBitmap, so the two fields are always set together.
     */
    private String singleBlurUrl;

    //书籍浏览数据
    private ArrayList<Channel> bookSetData;

    //广播数据
    private DataFragReceiver mReceiver;

    //书籍浏览数据key
    public static final String ACTION_GET_BOOK_SET_DATA = "action_get_book_set_data";
    public static final String ACTION_RETURN_BOOK_SET_DATA = "action_return_book_set_data";

    //推荐数据
    private ArrayList<Channel> recData;

    //推荐数据key
    public static final String ACTION_GET_REC_DATA = "action_get_rec_data";
    public static final String ACTION_RETURN_REC_DATA = "action_return_rec_data";

    //流行数据
    private ArrayList<Channel> popData;

    //流行数据key
    public final static String ACTION_GET_POP_DATA = "action_get_pop_data";
    public final static String ACTION_RETURN_POP_DATA = "action_return_pop_data";

    //分类数据
    private ArrayList<Category> categoryData;

    //分类书店数据key
    public final static String ACTION_GET_CATEGORY_DATA = "action_get_category_data";
    public final static String ACTION_RETURN_CATEGORY_DATA = "action_return_category_data";

    //功能服务
    public final static String ACTION_GET_SERVICE_DATA = "action_get_service_data";
    public final static String ACTION_RETURN_SERVICE_DATA = "action_return_service_data";

    //书架图片
    private Bitmap bookshelfBlurBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cached lists, bitmaps and the registered receiver alive
        // across configuration changes instead of reloading everything.
        setRetainInstance(true);
        // The receiver is registered once per instance here and unregistered in onDestroy, so
        // requests are only answered while this fragment exists.
        initReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregister before the superclass teardown so no request can reach handlers after the
        // fragment is gone.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mReceiver = new DataFragReceiver();
        mFilter.addAction(ACTION_GET_BOOK_SET_DATA);
        mFilter.addAction(ACTION_GET_REC_DATA);
        mFilter.addAction(ACTION_GET_POP_DATA);
        mFilter.addAction(ACTION_GET_CATEGORY_DATA);
        mFilter.addAction(ACTION_GET_SERVICE_DATA);

        // The remaining request actions are plain string literals; their replies use matching
        // literals such as "action_bs_return_data" and "action_search_return_record", which
        // listeners must match exactly.
        mFilter.addAction("action_bs_get_data");
        mFilter.addAction("action_bs_series_get_data");
        mFilter.addAction("action_per_get_purchase");
        mFilter.addAction("action_per_get_msg");
        mFilter.addAction("action_search_get_keyword");
        mFilter.addAction("action_search_get_record");
        // Registered through BroadcastTool's local broadcasts, so only senders that use the same
        // local channel reach this receiver.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Holds a single bookshelf bitmap by reference; the caller ends its use through
     * clearBookshelfBlurBitmap, which drops the reference.
     */
    public void saveBookshelfBlurBitmap(Bitmap blurBitmap) {
        bookshelfBlurBitmap = blurBitmap;
    }

    public Bitmap getBookshelfBlurBitmap() {
        return bookshelfBlurBitmap;
    }

    public void clearBookshelfBlurBitmap() {
        bookshelfBlurBitmap = null;
    }

    public void savePagePositionArray(SparseIntArray holderPositionList) {
        this.holderPositionList = holderPositionList;
    }

    public SparseIntArray getPagePositionArray() {
        return holderPositionList;
    }

    public void saveSlidePagerPositionArray(SparseArray<SparseIntArray> array) {
        this.holderViewPagerPositionArray = array;
    }

    public SparseArray<SparseIntArray> getSlideViewPagerPositionArray() {
        return holderViewPagerPositionArray;
    }

    /**
     * Returns the bitmap only when a URL was stored and equals the requested one. Example: after
     * setSingleBlurBitmap(bm, "a"), asking for "a" gives bm, asking for "b" gives null, and a null
     * or empty stored URL always gives null.
     */
    public Bitmap getSingleBlurBitmap(String bookCoverUrl) {
        if (!TextUtils.isEmpty(singleBlurUrl) && singleBlurUrl.equals(bookCoverUrl)) {
            return singleBlurBitmap;
        }
        return null;
    }

    public void setSingleBlurBitmap(Bitmap bm, String coverUrl) {
        this.singleBlurBitmap = bm;
        this.singleBlurUrl = coverUrl;
    }

    /**
     * Called on the thread that delivers the local broadcast. Each branch either answers from a
     * cache right away or hands the work to the executor. An action outside the cases does
     * nothing.
     */
    class DataFragReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_GET_BOOK_SET_DATA:
                    returnBookSetData(intent);
                    break;
                case ACTION_GET_REC_DATA:
                    returnRecData(intent);
                    break;
                case ACTION_GET_CATEGORY_DATA:
                    returnCategoryData(intent);
                    break;
                case ACTION_GET_POP_DATA:
                    returnPopData(intent);
                    break;
                case ACTION_GET_SERVICE_DATA:
                    returnServiceData(intent);
                    break;

                case "action_bs_get_data":
                    handleGetBSData(intent);
                    break;

                case "action_bs_series_get_data":
                    handleGetBSSeriesData(intent);
                    break;

                case "action_per_get_purchase":
                    handleGetPurchase(intent);
                    break;

                case "action_per_get_msg":
                    handleGetMsg(intent);
                    break;

                case "action_search_get_keyword":
                    handleGetKeyword();
                    break;
                case "action_search_get_record":
                    handleGetSearchRecord();
                    break;
            }
        }
    }

    private void handleGetSearchRecord() {
        // All DAO work runs on the shared executor so database reads stay off the delivering
        // thread. Exceptions are only logged, and in that case no reply broadcast is sent.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> searchRecord = BookStoreAndSetDAO.getInstance().getSearchRecord();
                    sendSearchRecord(searchRecord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendSearchRecord(ArrayList<String> searchRecord) {
        // The reply puts the list of strings under the shared data key; listeners tell replies
        // apart by action, not by extra name.
        Intent i = new Intent("action_search_return_record");
        i.putExtra("key_data_frag_data", searchRecord);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetKeyword() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywordList = BookStoreAndSetDAO.getInstance().getKeywordList();
                    sendKeyword(keywordList);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendKeyword(ArrayList<String> keywordList) {
        Intent i = new Intent("action_search_return_keyword");
        i.putExtra("key_data_frag_data", keywordList);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetMsg(Intent intent) {
        // Member id and type are read when the request arrives, so the query uses the member at
        // that moment even if it changes before the task runs.
        final int memberId = MyApplication.instance.member.id;
        final int memberType = MyApplication.instance.member.type;
        // The scroll flag is not used here; it is passed back in the reply so the requesting list
        // knows whether to scroll.
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Message> message = BookStoreAndSetDAO.getInstance().getMessage(memberId, memberType);
                    sendMsg(message, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendMsg(ArrayList<Message> message, boolean scroll) {
        Intent i = new Intent("action_per_return_msg");
        i.putExtra("key_data_frag_data", message);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void returnServiceData(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        MyApplication.instance.executorService.execute(new Runnable() {
            public void run() {
                try {
                    // Unlike handleGetMsg, the member id is read inside the task, so it reflects
                    // the member when the task runs, not when the request arrived.
                    ArrayList<ArrayList<ServiceModel>> serviceList = BookStoreAndSetDAO.getInstance().getServiceList(MyApplication.instance.member.id);
                    sendService(serviceList, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendService(ArrayList<ArrayList<ServiceModel>> serviceList, boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_SERVICE_DATA);
        i.putExtra("key_data_frag_data", serviceList);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetPurchase(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Goods are looked up from the purchase list just loaded, and both lists are
                    // sent in one broadcast under two extras, so a listener receives them as a
                    // matching pair.
                    ArrayList<Purchase> purchase = PayDAO.getInstance().getPurchaseInBookStore();
                    ArrayList<Goods> goodsByPurchase = PayDAO.getInstance().getGoodsByPurchase(purchase);
                    sendPurchase(purchase, goodsByPurchase, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendPurchase(ArrayList<Purchase> purchase, ArrayList<Goods> goods, boolean scroll) {
        Intent i = new Intent("action_per_return_purchase");
        i.putExtra("key_data_frag_data", purchase);
        i.putExtra("key_data_frag_data_2", goods);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSSeriesData(Intent intent) {
        // An id of -1 means the intent carried no series id; such requests are dropped silently
        // with no reply. A missing pay status defaults to 1.
        final int id = intent.getIntExtra("key_bookshelf_series_id", -1);
        final int payed = intent.getIntExtra("key_bookshelf_pay_status", 1);

        if (id != -1) {
            getShelfSeriesFragData(id, payed);
        }
    }

    private void getShelfSeriesFragData(final int id, final int payed) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The paid book id string is loaded first because getSeriesById takes it as an
                    // argument.
                    String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                    Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id, payed, true, payedSeriesBookIdStr, true, -1);
                    // A series with no book ids is sent as null, so listeners must treat a null
                    // extra as "nothing to show".
                    if (TextUtils.isEmpty(series.bookIdStr)) series = null;
                    sendShelfSeriesFragData(series);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendShelfSeriesFragData(Series series) {
        Intent i = new Intent("action_bs_series_return_data");
        i.putExtra("key_data_frag_data", series);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSData(Intent intent) {
        // The update flag is not used for loading; it only travels back in the reply so the
        // bookshelf screen can tell a refresh from a first load.
        boolean update = intent.getBooleanExtra("key_bs_update_flag", false);
        getShelfData(update);
    }

    private void getShelfData(final boolean updateFlag) {
        final int memberId = MyApplication.instance.member.id;

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The DAO returns untyped lists under the keys "shelf" and "record"; a missing
                    // key gives null, and that null is sent on in the reply.
                    HashMap<String, ArrayList> dataMap = BookshelfDAO.getInstance().getShelfData(memberId);

                    //获取用户数据
                    ArrayList shelfData = dataMap.get("shelf");

                    //对书架数据进行排序
                    if (shelfData != null) {
                        // Sorts newest first by addTime. Example: lhs.addTime 100 and rhs.addTime
                        // 200 give 100, a positive result, so the 200 item comes before the 100
                        // item.
                        Collections.sort(shelfData, new Comparator<ShelfItem>() {
                            @Override
                            public int compare(ShelfItem lhs, ShelfItem rhs) {
                                return (int) (rhs.addTime - lhs.addTime);
                            }
                        });
                    }

                    //获取阅读记录数据
                    ArrayList readRecord = dataMap.get("record");

                    // The read record list is passed on unsorted, in whatever order the DAO
                    // returned it.
                    sendShelfData(updateFlag, shelfData, readRecord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendShelfData(boolean updateFlag, ArrayList shelfData, ArrayList readRecord) {
        Intent i = new Intent("action_bs_return_data");
        i.putExtra("key_data_frag_data", shelfData);
        i.putExtra("key_data_frag_data_2", readRecord);
        i.putExtra("key_bs_update_flag", updateFlag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void returnPopData(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        // Reloads when the caller asks for fresh data or nothing usable is cached; otherwise the
        // cached list is sent back right away on the receiver's thread without touching the
        // database.
        if ((whetherGetDbData || popData == null || popData.isEmpty())) {
            MyApplication.instance.executorService.execute(new Runnable() {
                public void run() {
                    try {
                        // The field is assigned before the reply is sent, so a listener that reads
                        // getPopData after the broadcast sees the new list.
                        popData = BookStoreAndSetDAO.getInstance().getChannelData(Const.CHANNEL_LOCATION_DISCOVER);
                        sendNotificationPopData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        } else {
            sendNotificationPopData(scroll);
        }
    }

    private void sendNotificationPopData(boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_POP_DATA);
        // Unlike the category, recommendation and book-set replies, this one also carries the list
        // in the intent itself; listeners can use either the extra or getPopData.
        i.putExtra("key_data_frag_data", popData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Channel> getPopData() {
        return popData;
    }

    private void returnCategoryData(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        // Same cache rule as the other channel lists: a forced reload, a null list or an empty
        // list leads to a database read.
        if ((whetherGetDbData || categoryData == null || categoryData.isEmpty())) {
            MyApplication.instance.executorService.execute(new Runnable() {
                public void run() {
                    try {
                        categoryData = BookStoreAndSetDAO.getInstance().getCategories();
                        sendNotificationCategoryData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        } else {
            sendNotificationCategoryData(scroll);
        }
    }

    private void sendNotificationCategoryData(boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_CATEGORY_DATA);
        // The reply carries no data, only the scroll flag; listeners must call getCategoryData
        // after receiving it, which works because the field is set before this is sent.
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Category> getCategoryData() {
        return categoryData;
    }

    private void returnRecData(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if ((whetherGetDbData || recData == null || recData.isEmpty())) {
            MyApplication.instance.executorService.execute(new Runnable() {
                public void run() {
                    try {
                        // The recommendation list uses the recommend channel location, while the
                        // discovery list uses the discover location with the same DAO method.
                        recData = BookStoreAndSetDAO.getInstance().getChannelData(Const.CHANNEL_LOCATION_RECOMMEND);
                        sendNotificationRecData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        } else {
            sendNotificationRecData(scroll);
        }
    }

    /**
     * Like the category reply, this holds no list; receivers fetch it through getRecData.
     */
    private void sendNotificationRecData(boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_REC_DATA);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Channel> getRecData() {
        return recData;
    }

    private void returnBookSetData(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        // The clear-position flag is only passed back so the book-set screen can decide whether to
        // reset its saved positions in holderPositionList.
        final boolean whetherClear = intent.getBooleanExtra("bundle_key_whether_clear_position", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if ((whetherGetDbData || bookSetData == null || bookSetData.isEmpty())) {
            MyApplication.instance.executorService.execute(new Runnable() {
                public void run() {
                    try {
                        // The book set uses getBookSetData with the home-page location, not
                        // getChannelData like the discovery and recommendation lists.
                        bookSetData = BookStoreAndSetDAO.getInstance().getBookSetData(Const.CHANNEL_LOCATION_HOME_PAGE);
                        sendNotificationBookSet(whetherClear, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        } else {
            sendNotificationBookSet(whetherClear, scroll);
        }
    }

    /**
     * The reply carries only the two flags; the list itself is read through getBookSetData, set
     * before this broadcast in the reload path.
     */
    private void sendNotificationBookSet(boolean whetherClear, boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_BOOK_SET_DATA);
        i.putExtra("bundle_key_whether_clear_position", whetherClear);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Channel> getBookSetData() {
        return bookSetData;
    }
}

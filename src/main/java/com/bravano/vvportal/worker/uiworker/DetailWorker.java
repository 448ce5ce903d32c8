/*
 * Runs book and series detail work away from the caller's thread on the application executor. It
 * asks RequestWorker for item info, parses replies with ResponseWorker, adds the user's payment
 * and collection status, saves items through BookStoreAndSetDAO, and reports outcomes as local
 * broadcasts. Detail-screen results go to actions with the caller's tag appended. Pay-screen
 * results go to fixed pay-fragment actions. Background refills of items missing from the store go
 * to a single not-exist action. setBookMark turns a book's comma-separated marks into clickable
 * views.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;

public class DetailWorker {

    /**
     * Sends the result to listeners of "action_worker_detail_success" with the tag appended, so a
     * tag of "A" gives "action_worker_detail_successA". The flag lets one listener tell which
     * request finished, and data travels as a Serializable extra.
     */
    private static void onSuccess(int flag, String tag, Serializable data) {
        Intent intent = new Intent("action_worker_detail_success" + tag);
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_data", data);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Mirrors onSuccess on the fail action with the same tag suffix. Every caller in this class
     * passes 0 as errorCode, so listeners can only rely on the flag to know what failed.
     */
    private static void onFail(int errorCode, String tag, int flag) {
        Intent intent = new Intent("action_worker_detail_fail" + tag);
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Saves a collection entry on the executor and reports on the tag's detail actions, with
     * operateCollType as the flag. A result of -1 from addCollSync, or any exception, is reported
     * as a failure with code 0. Any other result, say 42, is boxed to a Long and sent as the
     * success data.
     */
    public static void addCollection(final String tag, final int operateCollType,
                                     final int memberId, final int itemId, int itemType, int bookCompId, String bookCompIdentifier, String identifier) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long result = DatabaseWorker.addCollSync(memberId, itemId, itemType, bookCompId, bookCompIdentifier, identifier);
                    if (result != -1) {
                        onSuccess(operateCollType, tag, result);
                    } else {
                        onFail(0, tag, operateCollType);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, tag, operateCollType);
                }
            }
        });
    }

    /**
     * Only moves the request onto the executor; the reply reaches the given callback through
     * RequestWorker. An exception thrown while starting the request is logged, and the callback is
     * not told.
     */
    public static void getBookInfo(boolean isFromPay, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, int bookId, String tag, VVPRequestCallback callback) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getBookInfo(isFromPay, bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId, tag, callback);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Series counterpart of getBookInfo, with the same threading and error handling.
     */
    public static void getSeriesInfo(boolean isFromPay, int seriesId, String seriesIdentifier, String tag, VVPRequestCallback callback) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getSeriesInfo(isFromPay, seriesId, seriesIdentifier, tag, callback);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Parses, enriches and saves a book reply on the executor, then broadcasts the BookDetail with
     * resultCode as the flag. A parse or database error becomes a fail broadcast with code 0. A
     * reply whose serverStatus is not 1 still counts as a success and is sent without enrichment.
     */
    public static void parseBookInfoInDetailFrag(final String tag, final int resultCode, final String response, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail bookDetail = createBookDetailAndUpdateItem(response, userId, true);
                    DetailWorker.onSuccess(resultCode, tag, bookDetail);
                } catch (Exception e) {
                    LogTool.error(e);
                    DetailWorker.onFail(0, tag, resultCode);
                }
            }
        });
    }

    /**
     * Unlike the book variant, this runs on the caller's thread. It saves the series with
     * needCheckField false and broadcasts the SeriesDetail on the tag's success action, or fails
     * with code 0 on any exception.
     */
    public static void parseSeriesInfoInDetailFrag(final String tag, final int resultCode, final String response, final int userId) {
        try {
            SeriesDetail seriesDetail = createSeriesDetailAndUpdateItem(response, userId, false, true);
            DetailWorker.onSuccess(resultCode, tag, seriesDetail);
        } catch (Exception e) {
            LogTool.error(e);
            DetailWorker.onFail(0, tag, resultCode);
        }
    }

    /**
     * Enrichment and saving happen only when serverStatus is 1; otherwise the parsed object is
     * returned as it is. The literal 1 is the item type used for the payment check, the collection
     * lookup and the save, and needUpdate is also passed to the parser. JSON and SQL errors from
     * parsing or the collection lookup reach the caller, but errors while saving are swallowed in
     * updateItemByItem.
     */
    public static BookDetail createBookDetailAndUpdateItem(final String response, final int userId, final boolean needUpdate) throws JSONException, SQLException {
        BookDetail bookDetail = ResponseWorker.parseBookInfo(response, needUpdate);
        if (bookDetail.serverStatus == 1) {
            bookDetail.book.payed = AlipayWorker.checkPayStatusInDetail(1, userId, bookDetail.book.id, bookDetail.book.payed);
            bookDetail.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(bookDetail.book.id, 1, userId);
            if (needUpdate) {
                updateItemByItem(1, bookDetail, false);
            }
        }
        return bookDetail;
    }

    /**
     * Same steps as createBookDetailAndUpdateItem, with item type 2. needCheckField is forwarded
     * to insertOrUpdateSeries and only matters when needUpdate is true.
     */
    @NonNull
    private static SeriesDetail createSeriesDetailAndUpdateItem(String response, int userId, boolean needCheckField, boolean needUpdate) throws JSONException, SQLException {
        SeriesDetail seriesDetail = ResponseWorker.parseSeriesInfo(response, needUpdate);
        if (seriesDetail.serverStatus == 1) {
            seriesDetail.series.payed = AlipayWorker.checkPayStatusInDetail(2, userId, seriesDetail.series.id, seriesDetail.series.payed);
            seriesDetail.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(seriesDetail.series.id, 2, userId);
            if (needUpdate) {
                updateItemByItem(2, seriesDetail, needCheckField);
            }
        }
        return seriesDetail;
    }

    /**
     * Writes the item to the local store, then announces it through
     * BroadcastTool.updateItemSuccess, so the announcement only follows a completed write. A type
     * equal to Const.ITEM_TYPE_BOOK takes the book branch, and every other type is cast to
     * SeriesDetail. A failed write or a wrong cast is logged, and no announcement is sent.
     */
    private static void updateItemByItem(final int type, final Object item, boolean needCheckField) {
        try {
            int itemId;

            if (type == Const.ITEM_TYPE_BOOK) {
                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(((BookDetail) item).book);
                itemId = ((BookDetail) item).book.id;
            } else {
                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(((SeriesDetail) item).series, needCheckField);
                itemId = ((SeriesDetail) item).series.id;
            }

            BroadcastTool.updateItemSuccess(type, itemId);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * An empty list schedules nothing. Otherwise the books are checked in order, and the first one
     * missing from the store triggers one fetch of the whole series, after which the loop stops.
     * For ids 5, 7 and 9 with 7 missing, the series is requested and 9 is never checked.
     */
    public static void checkSeriesBookExist(final ArrayList<Integer> bookToBeCheck, final int seriesId, final String seriesIdentifier) {
        if (!bookToBeCheck.isEmpty()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (Integer bookId : bookToBeCheck) {
                            if (!BookStoreAndSetDAO.getInstance().itemIsExists(Const.ITEM_TYPE_BOOK, bookId)) {
                                getSeriesInfoWhileSeriesOrSeriesBookNotExist(seriesId, seriesIdentifier, Const.ITEM_TYPE_SERIES);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * check if item exists by itemId
     */
    public static void checkItemExistByItemId(int itemId, int itemType, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) throws SQLException {
        // check the ItemId by the db
        boolean itemExists = BookStoreAndSetDAO.getInstance().itemIsExistsWithSeriesBookStrCheck(itemType, itemId);

        // The lookup above runs on the caller's thread, and an SQLException from it reaches the
        // caller. A network refill starts only when the item is absent.
        if (!itemExists) {
            getAndUpdateItemById(itemId, itemType, bookCompanyId, bookCompanyIdentifier, bookIdentifier);
        }
    }

    /**
     * Does nothing when RequestWorker reports no network, and nothing retries later. For any type
     * other than Const.ITEM_TYPE_BOOK, itemId is treated as the series id and bookIdentifier as
     * the series identifier, and the company fields go unused.
     */
    public static void getAndUpdateItemById(int itemId, final int itemType, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        try {
            if (RequestWorker.networkIsAvailable()) {
                if (itemType == Const.ITEM_TYPE_BOOK)
                    getBookInfoWhileBookNotExist(itemId, itemType, bookCompanyId, bookCompanyIdentifier, bookIdentifier);
                else {
                    getSeriesInfoWhileSeriesOrSeriesBookNotExist(itemId, bookIdentifier, itemType);
                }
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Returns without a request when either identifier is null or empty. The reply is parsed again
     * on the executor. On Const.RESPONSE_STATUS_SUCCESS the book is stored directly, without
     * payment or collection status and without the updateItemSuccess broadcast, so listeners hear
     * of it only through the not-exist action. A network error produces no broadcast at all.
     */
    private static void getBookInfoWhileBookNotExist(final int itemId, final int itemType, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        if (TextUtils.isEmpty(bookCompanyIdentifier) || TextUtils.isEmpty(bookIdentifier)) return;

        DetailWorker.getBookInfo(false, bookCompanyId, bookCompanyIdentifier, bookIdentifier, itemId, null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BookDetail bookDetail = ResponseWorker.parseBookInfo(response, true);
                            if (bookDetail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
                                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(bookDetail.book);
                                sendGetNotExitsItemSuccess(itemId, itemType);
                            }
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Series counterpart of getBookInfoWhileBookNotExist, storing with needCheckField false.
     * itemType is only echoed in the success broadcast, so checkSeriesBookExist passes
     * Const.ITEM_TYPE_SERIES even though a missing book triggered the fetch.
     */
    private static void getSeriesInfoWhileSeriesOrSeriesBookNotExist(final int itemId, String seriesIdentifier, final int itemType) {
        getSeriesInfo(false, itemId, seriesIdentifier, null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SeriesDetail seriesDetail = ResponseWorker.parseSeriesInfo(response, true);
                            if (seriesDetail.serverStatus == Const.RESPONSE_STATUS_SUCCESS) {
                                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(seriesDetail.series, false);
                                sendGetNotExitsItemSuccess(itemId, itemType);
                            }
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Listeners read the id from "bundle_key_item_id" and the item type from
     * "bundle_key_item_key".
     */
    private static void sendGetNotExitsItemSuccess(int itemId, int itemType) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", itemId);
        intent.putExtra("bundle_key_item_key", itemType);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Pay-screen path: results go to fixed pay-fragment actions, not to tag-suffixed ones. A
     * serverStatus other than 1 is itself sent as the error code, while a parse or database
     * exception is sent as 0. A listener therefore cannot tell an exception apart from a server
     * status of 0.
     */
    public static void parsePayFragmentBookInfo(final String response, final int userId, final boolean needUpdate) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail bookDetail = createBookDetailAndUpdateItem(response, userId, needUpdate);
                    if (bookDetail.serverStatus == 1) {
                        payFragGetBookSuccess(bookDetail, needUpdate);
                    } else {
                        payFragGetInfoFail(bookDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    /**
     * Same as parsePayFragmentBookInfo for a series, except that any save uses needCheckField
     * true.
     */
    public static void parsePayFragmentSeriesInfo(final String response, final int userId, final boolean needUpdate) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SeriesDetail seriesDetail = createSeriesDetailAndUpdateItem(response, userId, true, needUpdate);
                    if (seriesDetail.serverStatus == 1) {
                        payFragGetSeriesSuccess(seriesDetail, needUpdate);
                    } else {
                        payFragGetInfoFail(seriesDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    /**
     * needUpdate is echoed under "key_worker_data_2" so the pay screen knows whether a save was
     * also requested.
     */
    private static void payFragGetSeriesSuccess(SeriesDetail seriesDetail, boolean needUpdate) {
        Intent intent = new Intent("action_pay_frag_get_series_success");
        intent.putExtra("key_worker_data", seriesDetail);
        intent.putExtra("key_worker_data_2", needUpdate);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void payFragGetBookSuccess(BookDetail bookDetail, boolean needUpdate) {
        Intent intent = new Intent("action_pay_frag_get_book_success");
        intent.putExtra("key_worker_data", bookDetail);
        intent.putExtra("key_worker_data_2", needUpdate);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * The error code travels under "bundle_key_api_result", not under the "key_worker_error_code"
     * key used by the detail fail broadcast.
     */
    private static void payFragGetInfoFail(int errorCode) {
        Intent intent = new Intent("action_pay_frag_get_info_fail");
        intent.putExtra("bundle_key_api_result", errorCode);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Treats bookMark as a comma-separated list, and null, empty or the literal text "null" hides
     * both views. Otherwise the group is emptied first so repeated calls do not pile up views. One
     * inflated TextView per entry is then added with the shared listener: "a,b" gives two views,
     * and "a,,b" also yields an empty middle view.
     */
    public static void setBookMark(BookDetail bookDetail, Context context, ViewGroup radioGroup, View markLayout, View tvMark, View.OnClickListener listener) {
        if (TextUtils.isEmpty(bookDetail.bookMark) || bookDetail.bookMark.equals("null")) {
            markLayout.setVisibility(View.GONE);
            tvMark.setVisibility(View.GONE);
        } else {
            markLayout.setVisibility(View.VISIBLE);
            tvMark.setVisibility(View.VISIBLE);
            radioGroup.removeAllViews();
            String[] marks = bookDetail.bookMark.split(",");
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            for (String mark : marks) {
                // Inflating with attachToRoot false applies the group's layout params without
                // attaching, since the view is added by hand below.
                TextView tv = (TextView) layoutInflater.inflate(R.layout.layout_book_mark, radioGroup, false);
                TextTool.setText(tv, mark);
                tv.setOnClickListener(listener);
                radioGroup.addView(tv);
            }
        }
    }
}

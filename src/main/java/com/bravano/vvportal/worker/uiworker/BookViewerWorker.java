package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.PdfParser;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * Opening books in the viewer and starting or stopping their downloads (DownloadManager).
 */
public class BookViewerWorker {
    private static BookViewerWorker instance;

    public static synchronized BookViewerWorker getInstance() {
        if (instance == null) {
            instance = new BookViewerWorker();
        }
        return instance;
    }

    /**
     * Shows the loading screen of a book, which opens it (openBook). checkItem fetches the book
     * first when it is not stored (a purchase or a message may name a book never listed).
     */
    public void openBookLoadingAct(Activity act, final int bookId, boolean isShidu, boolean checkItem, final int companyId, final String companyIdentifier, final String identifier) {
        if (checkItem) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DetailWorker.checkItemExistByItemId(bookId, Const.ITEM_TYPE_BOOK, companyId, companyIdentifier, identifier);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
        Intent intent = new Intent(act, ViewerLoadingActivity.class);
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, bookId);
        intent.putExtra(ViewerLoadingActivity.KEY_SHIDU, isShidu);
        act.startActivity(intent);
    }

    /**
     * Hands the loading screen of a book its DownloadInfo: at once when the book is on the
     * device, else once its download is under way (the screen waits for page 1, see
     * DownloadManager). A book downloaded as a trial is fetched again when online, as the member
     * may have got the rest since. Offline, a book not on the device closes its screen.
     */
    public void openBook(final int bookId) {
        final DownloadInfo info = new DownloadInfo(bookId, MyApplication.instance.member.id, !RequestWorker.networkIsAvailable());
        boolean onDevice = ViewerDAO.getInstance().getDownloadStatus(bookId)[0] == 3
                && (info.isOffline || !ViewerDAO.getInstance().isTrialDownload(bookId));
        if (!onDevice) {
            if (info.isOffline) {
                BroadcastTool.finishLoadingNotOpenBook(bookId);
                return;
            }
            DownloadManager.getInstance().openBook(info);
            sendOpenBook(info);
        } else if (CommonUtils.imageExists(bookId, 1)) {
            sendOpenBook(info);
        } else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (parsePage(bookId, 1)) {
                        sendOpenBook(info);
                    } else {
                        BroadcastTool.finishLoadingNotOpenBook(bookId);
                    }
                }
            });
        }
    }

    public void sendOpenBook(DownloadInfo info) {
        Intent intent = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_OPEN_BOOK);
        intent.putExtra(ViewerLoadingActivity.KEY_DOWNLOAD_INFO, info);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Makes a downloaded page ready for the viewer: merges its auth part and body and renders its
     * image (FileTool.getJpgFilePathHD) and search text. False when the page is not on the device
     * or does not open.
     */
    public boolean parsePage(int bookId, int pageNo) {
        try {
            String[] urls = ViewerDAO.getInstance().getBookFileUrls(bookId);
            int[] range = ViewerDAO.getInstance().getPageAuthRange(bookId, pageNo);
            if (urls == null || range == null) {
                return false;
            }
            String font = TextUtils.isEmpty(urls[2]) ? "" : FileTool.getLocalFileByUrl(bookId, urls[2]).getAbsolutePath();
            return new PdfParser().parsePdf(bookId, pageNo, FileTool.getLocalFileByUrl(bookId, urls[0]), range[0], range[1],
                    FileTool.getDownloadPdfSliceFile(bookId, pageNo, urls[1]), FileTool.getMergePdfFile(bookId, pageNo, urls[1]),
                    FileTool.getJpgFilePathHD(bookId, pageNo), font);
        } catch (Exception e) {
            LogTool.error(e);
            return false;
        }
    }

    public void downloadBook(int bookId) {
        DownloadManager.getInstance().addBook(bookId, false);
    }

    /** A book (type 1), or every book of a series (type 2), joins the download queue. */
    public void downloadByIdAndType(int id, int type) {
        if (type == Const.ITEM_TYPE_BOOK) {
            downloadBook(id);
        } else {
            forSeriesBooks(id, false);
        }
    }

    public void stopDownloadByIdAndType(int id, int type) {
        if (type == Const.ITEM_TYPE_BOOK) {
            DownloadManager.getInstance().stop(id);
        } else {
            forSeriesBooks(id, true);
        }
    }

    private void forSeriesBooks(final int seriesId, final boolean stop) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Series series = BookStoreAndSetDAO.getInstance().getSeriesById(seriesId, 1, false, "", false, -1);
                    for (int bookId : BookStoreAndSetDAO.splitIds(series.bookIdStr)) {
                        if (stop) {
                            DownloadManager.getInstance().stop(bookId);
                        } else if (ViewerDAO.getInstance().getDownloadStatus(bookId)[0] != 3) {
                            DownloadManager.getInstance().addBook(bookId, false);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void stopDownloadAll() {
        DownloadManager.getInstance().stopAllDownloadBook(true);
    }
}

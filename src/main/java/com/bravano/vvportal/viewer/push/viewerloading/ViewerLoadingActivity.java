/*
 * Shows a loading screen while a book is prepared, then starts BookActivity. onCreate reads the
 * book id, registers LoadReceiver for two local broadcasts and asks BookViewerWorker to open the
 * book. A stop-and-open broadcast with a DownloadInfo starts OpenBookThread once page 1's image is
 * on disk; that thread fills the shared ViewerBookState singleton from the database and starts the
 * viewer. viewerStartFlag and loadingCloseFlag are volatile because that thread and the UI
 * lifecycle both use them.
 */
package com.bravano.vvportal.viewer.push.viewerloading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPNoWifiActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class ViewerLoadingActivity extends VVPNoWifiActivity {

	public static final String ACTION_STOP_LOAD_OPEN_BOOK = "action_stop_load_open_book";
	public static final String KEY_DOWNLOAD_INFO = "key_download_info";

	public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "action_stop_load_not_open_book";
	public static final String KEY_BOOK_ID = "key_book_id";

	public static final String KEY_SHIDU = "key_shidu";
	private static final String KEY_VIEWER_START = "key_view_start";

	private int bookId;

	/**
	 * Set once BookActivity is started and saved across recreation, so onDestroy leaves that
	 * book's download running.
	 */
	private volatile boolean viewerStartFlag;

	/**
	 * Set in onDestroy; OpenBookThread checks it between steps so a closed loading screen never
	 * starts the viewer.
	 */
	private volatile boolean loadingCloseFlag;

	private LoadReceiver mReceiver;

	@Override
	protected void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(mReceiver);
		// Set before the download is stopped so a running OpenBookThread sees the close as early
		// as possible.
		loadingCloseFlag = true;

		if (!viewerStartFlag) {
			DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);
		}

		super.onDestroy();

		// Re-enables the no-Wi-Fi dialog that onCreate suppressed for the loading period.
		MyApplication.instance.notShowNoWifiDialog = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_VIEWER_START, viewerStartFlag);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the asynchronous close in onStop, so the connection is only held while the
		// screen is visible.
		DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.viewer_loading_anim);
		setContentView(R.layout.viewer_activity_loading);

		// Runs before the intent is read so a recreated activity keeps its saved viewerStartFlag;
		// loadingCloseFlag is always reset to false here.
		initFlags(savedInstanceState);

		bookId = getIntent().getIntExtra(KEY_BOOK_ID, -1);

		MyApplication.instance.notShowNoWifiDialog = true;

		// -1 is the default when the intent has no KEY_BOOK_ID; the screen then finishes without
		// registering a receiver or opening anything.
		if (bookId == -1) {
			finish();
		} else {
			initReceiver();
			BookViewerWorker.getInstance().openBook(bookId);
		}
	}

	private void initFlags(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);
		}

		loadingCloseFlag = false;
	}

	private void initReceiver() {
		mReceiver = new LoadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_LOAD_OPEN_BOOK);
		filter.addAction(ACTION_STOP_LOAD_NOT_OPEN_BOOK);
		BroadcastTool.registerLocalReceiver(mReceiver, filter);
	}

	private void whetherOpenBook(DownloadInfo downloadInfo) {
		// Page 1's HD image must exist before the viewer opens; otherwise only openFlag is set on
		// the broadcast's DownloadInfo and the loading screen stays up.
		boolean isExitFirstPage = CommonUtils.imageExists(downloadInfo.bookId, 1);

		if (isExitFirstPage) {
			new OpenBookThread(downloadInfo).start();
		} else {
			downloadInfo.openFlag = true;
		}
	}

	class LoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {
				case ACTION_STOP_LOAD_OPEN_BOOK:

					DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra(KEY_DOWNLOAD_INFO);

					if (downloadInfo != null) {
						whetherOpenBook(downloadInfo);
					} else {
						finish();
					}

					break;
				case ACTION_STOP_LOAD_NOT_OPEN_BOOK:

					// A missing id (-1) closes any loading screen; otherwise only the screen whose
					// bookId matches closes.
					int id = intent.getIntExtra(KEY_BOOK_ID, -1);

					if (id == -1) {
						finish();
					} else if (bookId == id) {
						finish();
					}

					break;
				default:
					break;
			}
		}
	}

	class OpenBookThread extends Thread {
		private DownloadInfo downloadInfo;

		public OpenBookThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void run() {
			try {
				// An early return on loadingCloseFlag skips finish(), since the activity is
				// already being destroyed.
				Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);

				if (loadingCloseFlag) {
					return;
				}

				ViewerBookState bookState = setBookState(book, downloadInfo);
				if (loadingCloseFlag) {
					return;
				}

				startViewerActivity(bookState);
			} catch (Exception e) {
				LogTool.error(e);
			}

			// Reached after the viewer is started or after a logged exception, so the loading
			// screen closes in both cases.
			finish();
		}
	}

	private ViewerBookState setBookState(Book book, DownloadInfo downloadInfo) throws SQLException, SdCardNotMountException {
		// The singleton is filled in place; the Intent that starts BookActivity carries no extras,
		// so this shared object is the only state handed over here.
		ViewerBookState bookState = ViewerBookState.getInstance();
		BookInfo bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);

		// Also passed to StatisticWorker.openCloseBook as the serial number of this open.
		bookState.serialNo = System.currentTimeMillis();
		bookState.book = book;

		bookState.isBuy = book.payed == 2;

		// shidu is true for charge 3 unless bought, or for charge 2 when the member type is 2 and
		// not bought; e.g. charge 2, member type 1, payed 0 gives false.
		if (book.charge == 3 && !bookState.isBuy) {
			bookState.shidu = true;
		} else if (book.charge == 2 && MyApplication.instance.member.type == 2 && !bookState.isBuy) {
			bookState.shidu = true;
		} else {
			bookState.shidu = false;
		}

		bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(downloadInfo.bookId, MyApplication
				.instance.member.id);
		bookState.bookId = downloadInfo.bookId;
		bookState.userId = downloadInfo.memberId;
		bookState.isOffLineRead = downloadInfo.isOffline;


		bookState.pdfTotalPages = bi.bookPage;

		// Free pages are capped at the total: bookPage 100 with bookFreePage 120 gives 100, with
		// bookFreePage 10 gives 10.
		bookState.bookFreePages = bi.bookFreePage > bi.bookPage ? bi.bookPage : bi.bookFreePage;

		if (bookState.shidu) {
			bookState.pageCounts = bookState.bookFreePages;
		} else {
			bookState.pageCounts = bookState.pdfTotalPages;
		}

		// A saved page outside 1..pageCounts restarts at page 1 and records that; e.g. lastPageNo
		// 30 with shidu and 10 free pages gives page 1.
		if (book.lastPageNo >= 1 && book.lastPageNo <= bookState.pageCounts) {
			bookState.lastReadPage = book.lastPageNo;
		} else {
			bookState.lastReadPage = 1;

			BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
		}

		bookState.pdfWidth = bi.bookWidth;
		bookState.pdfHeight = bi.bookHeight;
		bookState.isShowMenu = 2 == bi.bookMenuVisible;
		bookState.haveCover = 1 == bi.bookDisplay;

		bookState.bookFileBaseUrl = bi.bookFileUrl;
		bookState.bookBigPdfFileUrl = bi.bookBigPdfUrl;
		bookState.bookFontFileUrl = bi.bookFontUrl;

		bookState.linkSettingArray = ViewerDAO.getInstance().getLinkSetting(downloadInfo.bookId);

		// getBookMenu returns the menu list at key 0 and the page index at key 1; both are cast
		// without type checks.
		SparseArray<Object> result = ViewerDAO.getInstance().getBookMenu(downloadInfo.bookId);
		bookState.bookMenuArray = (ArrayList) result.get(0);
		bookState.bookMenuPageIndex = (SparseArray) result.get(1);

		bookState.imgPath = FileTool.getJpgFilePathFormatHD(bookState.bookId);
		return bookState;
	}

	private void startViewerActivity(ViewerBookState bookState) {

		// These application flags are set before the statistics call and the start of
		// BookActivity.
		MyApplication.instance.inViewer = true;
		MyApplication.instance.inViewerBookId = bookId;

		StatisticWorker.openCloseBook(true, bookId, bookState.book.companyId, bookState.lastReadPage, bookState.serialNo,
				bookState.isBuy);

		// Set before startActivity so the following onDestroy leaves the download running.
		viewerStartFlag = true;
		Intent intent = new Intent(this, BookActivity.class);
		startActivity(intent);
	}
}

/*
 * Robolectric tests of the bookshelf tab and the DAO rules under it. The first test drives the
 * live tab: it shelves a book and a series through DatabaseWorker against a StubServer, fixes
 * their add times, then checks row order, read-progress text, long-press delete and the series
 * dialog. The other two tests call BookshelfDAO directly. One builds rows with the book helper and
 * checks shelf order, duplicates and member scope. The other builds series with the series helper
 * and checks how a series' download status comes from its books' states.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.UITool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

import static com.bravano.vvportal.download.ShelfTestSupport.layout;
import static com.bravano.vvportal.download.ShelfTestSupport.openStore;
import static com.bravano.vvportal.download.ShelfTestSupport.recordDownloads;
import static com.bravano.vvportal.download.ShelfTestSupport.shelf;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bookshelf tab, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    /**
     * Only the first test starts a server, so tearDown must allow this to be null.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Overwrites add_time on the book_shelf row matching id and type, so shelf order no longer
     * depends on when the insert ran. An update matching no row changes nothing, so callers make
     * sure the row exists first.
     */
    private static void setAddTime(int id, int type, long time) {
        ContentValues cv = new ContentValues();
        cv.put("add_time", time);
        DatabaseConnectionTool.getInstance().getDatabase().update("book_shelf", cv, "id = ? AND type = ?",
                new String[]{String.valueOf(id), String.valueOf(type)});
    }

    @Test
    public void shelfTabShowsRecordsAndItemsDeletesOnLongPressAndOpensSeries() throws Exception {
        server = new StubServer().start();
        BookStoreActivity store = openStore();
        int member = MyApplication.instance.member.id;
        // Neither item is stored yet: putting it on the shelf fetches it from the server.
        DatabaseWorker.addCollSync(member, 101, 1, 1, "portal_press", "quiet_harbor");
        // The second and third arguments are id then type, as in setAddTime: book 101 is type 1
        // and series 1 is type 2.
        DatabaseWorker.addCollSync(member, 1, 2, 1, "portal_press", "harbor_stories");
        // The fetch runs off the test thread, so both rows are polled for before add_time is
        // touched.
        waitUntil(() -> BookStoreAndSetDAO.getInstance().itemIsExists(1, 101)
                && BookStoreAndSetDAO.getInstance().itemIsExistsWithSeriesBookStrCheck(2, 1));
        // The series at 200 is newer than the book at 100, so it must sort before the book.
        setAddTime(101, 1, 100);
        setAddTime(1, 2, 200);
        // Page 3 of this book's 12 pages is expected to read as 25% (3 / 12) on the book cell.
        BookStoreAndSetDAO.getInstance().insertReadRecord(101, 3);

        store.findViewById(R.id.btn_bookshelf).performClick();
        BookshelfFragment frag = shelf(store);
        RecyclerView rv = (RecyclerView) frag.getView().findViewById(R.id.rv_bookshelf);
        // Three rows are expected: the read-record header at 0, then the series, then the book.
        // The header's first record slot is part of the wait because it is checked right after.
        waitUntil(() -> layout(rv).getAdapter().getItemCount() == 3
                && rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_read_record1).getVisibility() == View.VISIBLE);

        // Newest first: the series, then the book, read to page 3 of 12.
        View head = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, head.findViewById(R.id.rl_read_record1).getVisibility());
        // There is only one read record, so the second slot stays hidden.
        assertEquals(View.GONE, head.findViewById(R.id.rl_read_record2).getVisibility());
        View bookCell = rv.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(store.getString(R.string.has_read) + "25%",
                ((TextView) bookCell.findViewById(R.id.tv_bs_book_price)).getText().toString());

        // A long press offers delete; deleting takes the book off the shelf.
        UITool.lastClickTime = 0;
        assertTrue(bookCell.performLongClick());
        assertEquals(View.VISIBLE, bookCell.findViewById(R.id.btn_bs_delete).getVisibility());
        // Recording starts before the delete click so the broadcast cannot be missed; each entry
        // reads action:flag.
        List<String> got = recordDownloads("action_rec_refresh_data_to_bs");
        bookCell.findViewById(R.id.btn_bs_delete).performClick();
        // once the delete is written, the shelf is told to reload
        waitUntil(() -> got.contains("action_rec_refresh_data_to_bs:0")
                && rv.getAdapter().getItemCount() == 2);

        // The series opens its dialog with its books.
        UITool.lastClickTime = 0;
        // With the book gone, position 1 is the series.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog") != null);
        BookshelfSeriesFragment dialog = (BookshelfSeriesFragment) store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog");
        // The dialog's pager fills asynchronously; one page is expected for this series.
        waitUntil(() -> ((android.support.v4.view.ViewPager) dialog.getView().findViewById(R.id.pager_series_dialog)).getAdapter().getCount() == 1);
    }

    /**
     * Stores a book with the given id and charge through insertOrUpdateBook and returns it. Every
     * other constructor value is the same fixed value on each call.
     */
    private static Book book(int id, int charge) {
        Book b = new Book(id, "b" + id, 1, "portal_press", "Book " + id, "a", "c", charge, "cover.png", 5, 6, "intro", 10,
                1, 0, 0, 0, 0, 0, 0, 0);
        BookStoreAndSetDAO.getInstance().insertOrUpdateBook(b);
        return b;
    }

    @Test
    public void shelfIsNewestFirstRecordsFitThePhoneHeadAndDeleteRemoves() throws Exception {
        // A bare member with id 7 and type 1 becomes current before any shelf write.
        Member m = new Member();
        m.id = 7;
        m.type = 1;
        MyApplication.instance.member = m;
        for (int id = 1; id <= 5; id++) {
            book(id, id == 5 ? 3 : 1);
            assertTrue(BookshelfDAO.getInstance().addColl(7, id, 1) != -1);
            // id / 2 * 10 gives 1→0, 2 and 3→10, 4 and 5→20, so two pairs share a time and the
            // expected order depends on how ties break.
            setAddTime(id, 1, id / 2 * 10); // equal times (whole seconds) keep the insert order
            BookStoreAndSetDAO.getInstance().insertReadRecord(id, 1);
            // Spaces the inserts apart in time.
            Thread.sleep(2);
        }
        // Re-adding book 3 must not make a second entry, and member 8's row must stay off member
        // 7's shelf.
        BookshelfDAO.getInstance().addColl(7, 3, 1);
        BookshelfDAO.getInstance().addColl(8, 1, 1);
        // Book 2 leaves the shelf; afterwards four read records are expected, not five.
        BookshelfDAO.getInstance().deleteColl(7, 2, 1);

        HashMap<String, ArrayList> data = BookshelfDAO.getInstance().getShelfData(7);
        ArrayList<ShelfItem> shelf = data.get("shelf");
        int[] ids = new int[shelf.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = shelf.get(i).goods.id;
        // 5 sorts before 4 at time 20, then 3 at 10, then 1 at 0. Book 2 is gone, and the repeated
        // 3 appears once.
        assertArrayEquals(new int[]{5, 4, 3, 1}, ids);
        ArrayList<ReadRecord> records = data.get("record");
        assertEquals(4, records.size());
        assertEquals(5, records.get(0).book.id);
        // Book 5, the only one with charge 3, is the first record and has shidu set; book 4,
        // charge 1, does not.
        assertTrue(records.get(0).shidu);
        assertFalse(records.get(1).shidu);
    }

    /**
     * Builds series 9 with one book per given state. A state 2 book carries progress 40 and every
     * other book 0, so the expected percentages are easy to trace.
     */
    private static Series series(int... states) {
        ArrayList<Book> books = new ArrayList<>();
        for (int st : states) {
            Book b = new Book();
            b.dStatus = st;
            b.dProgress = st == 2 ? 40 : 0;
            books.add(b);
        }
        return new Series(9, "s", 1, "c", "S", 13, null, null, 2, 0, 0, null, null, "", books, 0, new HashMap<Integer, Integer>(), 1, 0, 0, 0);
    }

    @Test
    public void seriesStatusFollowsItsBooks() {
        BookshelfDAO dao = BookshelfDAO.getInstance();
        // The result is {status, percent}. One of two books in state 3 gives 50, and a book in
        // state 1 makes the status 1.
        assertArrayEquals(new int[]{1, 50}, dao.calculateSeriesDownloadStatus(series(1, 3), 0));
        // Any book in state 4 makes the status 4, whatever the others are.
        assertEquals(4, dao.calculateSeriesDownloadStatus(series(4, 2, 3), 0)[0]);
        assertArrayEquals(new int[]{3, 100}, dao.calculateSeriesDownloadStatus(series(3, 3), 0));
        // One finished book out of two gives 50, with status 2.
        assertArrayEquals(new int[]{2, 50}, dao.calculateSeriesDownloadStatus(series(3, 0), 0));
        // The percentage averages progress: (40 + 0) / 2 = 20.
        assertArrayEquals(new int[]{2, 20}, dao.calculateSeriesDownloadStatus(series(2, 0), 0));
        assertEquals(0, dao.calculateSeriesDownloadStatus(series(0, 0), 3)[0]);
        // With no books, the status is the second argument, here 3.
        assertEquals(3, dao.calculateSeriesDownloadStatus(series(), 3)[0]);
    }
}

/*
 * Robolectric tests of two rules under the store pages, with member 777 made current before each
 * test. The first test feeds one server detail reply to DetailWorker.createBookDetailAndUpdateItem
 * while the local order rows for book 104 change, and checks the payed value it reports. The
 * second test fills the search history and checks its order, its limit and its member scope.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the store's pages rest on: the paid state, the search history. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    @Before
    public void member() {
        // Replaces whatever member an earlier test left current.
        MyApplication.instance.member = new Member();
        MyApplication.instance.member.id = 777;
    }

    @Test
    public void paidStateIsCorrectedFromTheLocalOrders() throws Exception {
        int member = MyApplication.instance.member.id;
        // Clears any order left for book 104, so the first check sees only the server's payed 1.
        PayDAO.getInstance().deleteAlipayOrder(104, 1, member);
        String unpaid = "{\"status\":1,\"time\":1,\"data\":{\"id\":104,\"charge\":3,\"payed\":1}}";
        assertEquals(1, DetailWorker.createBookDetailAndUpdateItem(unpaid, member, false).book.payed);

        AlipayEntity order = new AlipayEntity();
        order.id = 104;
        order.type = 1;
        order.memberId = member;
        order.outTradeNo = "T1";
        PayDAO.getInstance().insertOrUpdateAlipay(order);
        // With a local order for this member not yet marked successful, payed reads 4.
        assertEquals(4, DetailWorker.createBookDetailAndUpdateItem(unpaid, member, false).book.payed);

        PayDAO.getInstance().updateAlipayOrderSuccess(1, 104, member);
        // Once the order is marked successful, the call with its last argument true reports 2.
        BookDetail paid = DetailWorker.createBookDetailAndUpdateItem(unpaid, member, true);
        assertEquals(2, paid.book.payed);

        // Another member's order changes nothing; an error status is passed on as it is.
        assertEquals(1, DetailWorker.createBookDetailAndUpdateItem(unpaid, member + 1, false).book.payed);
        // A status other than 1 comes back unchanged in serverStatus.
        assertEquals(3001, DetailWorker.createBookDetailAndUpdateItem("{\"status\":3001,\"time\":1}", member, false).serverStatus);
    }

    @Test
    public void searchHistoryIsPerMemberNewestFirstWithoutRepeatsAndKeepsTen() {
        BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
        // w1 to w12 are inserted from oldest to newest.
        for (int i = 1; i <= 12; i++) {
            dao.insertSearchRecord(777, "w" + i);
        }
        // Repeating w5 moves it to the top rather than adding a second copy.
        dao.insertSearchRecord(777, "w5");
        // Member 778's word must stay out of member 777's history.
        dao.insertSearchRecord(778, "other");
        ArrayList<String> words = dao.getSearchRecord();
        // Trace: w5, then w12 down to w6 (seven words, w5 skipped), then w4 and w3 make ten; w1
        // and w2 fall off.
        assertEquals(10, words.size());
        assertEquals(Arrays.asList("w5", "w12", "w11"), words.subList(0, 3));
        assertEquals("w3", words.get(9));
        assertFalse(words.contains("w1") || words.contains("w2") || words.contains("other"));
    }
}

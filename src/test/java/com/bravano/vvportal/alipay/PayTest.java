/*
 * Drives the pay flow for book 104 against the StubServer and checks both ends. Local state lives
 * in the alipay and buy_record tables, and server state in pay.orders and pay.bought. Each test
 * logs in a member from the server's account data, sets or leaves the SDK answer through
 * PayTaskSwitch, opens the pay dialog, and waits for the resulting toast, rows or dialog. The last
 * test seeds local orders through PayDAO before logging in, to exercise the report made at login.
 * tearDown clears the answer and stops the server, so no state carries into the next test.
 */
package com.bravano.vvportal.alipay;

import android.widget.TextView;

import com.alipay.sdk.app.PayTaskSwitch;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.StoreFlow;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.worker.network.ResponseWorker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.rows;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pay for a book or series with the Alipay stand-in; already bought; the repair of orders. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private StoreFlow f;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        f = new StoreFlow();
        // Read after StoreFlow has run the start, so this is the application of the current test.
        app = MyApplication.instance;
    }

    @After
    public void tearDown() {
        // PayTaskSwitch.answer is set statically, so it is reset here to keep one test's answer
        // out of the next.
        PayTaskSwitch.answer(null);
        f.server.stop();
    }

    private void loginAs(String account, String password, int id) throws Exception {
        f.login(account, password);
        // Waits for the member id and for the login page to close, so paying starts with the
        // member's session in place.
        waitUntil(() -> app.member.id == id && f.frag("frag_tag_login") == null);
    }

    /** Opens the pay dialog of book 104 and taps the member's pay button. */
    private void payBook104() throws Exception {
        // The dialog fills in after it is added, so the wait also needs its view and a shown
        // member pay button; isShown is false while any parent is hidden.
        f.store.showPayFragment(104, 1, "The Salt Road", "12.0", "portal_press", "salt_road", 1, "cover.png");
        waitUntil(() -> f.frag("frag_tag_pay") != null && f.frag("frag_tag_pay").getView() != null
                && f.view("frag_tag_pay", R.id.tv_pay_login_member_buy).isShown());
        f.click("frag_tag_pay", R.id.tv_pay_login_member_buy);
    }

    /** The text of the last pay toast (a toast with its own view). */
    private static String payToast() {
        // Pay results use a toast with its own layout, so the text is read from its tv_toast view.
        // Returns null when there is no toast or the latest one has no view.
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null || t.getView() == null ? null : ((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private JSONArray bought() throws Exception {
        // Holds one entry at the start, as the unpaid and duplicate tests confirm by asserting a
        // length of 1.
        return f.server.data.getJSONObject("pay").getJSONArray("bought");
    }

    @Test
    public void payWithTheStandInEndsUnpaid() throws Exception {
        loginAs("13800000001", "123456", 101);
        payBook104();
        String fail = app.getString(R.string.alipay_fail);
        waitUntil(() -> fail.equals(payToast()));
        // With no answer set, nothing is recorded: no local order or purchase, server order 0
        // still unpaid, and bought keeps its single starting entry.
        assertEquals(0, rows("alipay", "member_id = 101"));
        assertEquals(0, rows("buy_record", "member_id = 101"));
        assertFalse(f.server.data.getJSONObject("pay").getJSONArray("orders").getJSONObject(0).getBoolean("paid"));
        assertEquals(1, bought().length());
    }

    @Test
    public void paidAnswerRecordsThePurchaseUnlocksTheBookAndTellsTheServer() throws Exception {
        PayTaskSwitch.answer("9000");
        loginAs("13800000001", "123456", 101);
        payBook104();
        // Waits for both ends of a successful report: a second bought entry on the server and the
        // local alipay row removed.
        waitUntil(() -> bought().length() == 2 && rows("alipay", "member_id = 101") == 0);
        assertEquals(101, bought().getJSONObject(1).getInt("user_id"));
        assertEquals(1, rows("buy_record", "member_id = 101 AND id = 104 AND type = 1"));
        // checkPayStatusInDetail gives 2 for this recorded purchase and 4 for the order kept in
        // the waiting test.
        assertEquals(2, AlipayWorker.checkPayStatusInDetail(1, 101, 104, 1));
        assertEquals(app.getString(R.string.alipay_success), payToast());
        waitUntil(() -> f.frag("frag_tag_pay") == null);
    }

    @Test
    public void alreadyBought4005IsRecordedAsADuplicate() throws Exception {
        loginAs("13800000002", "654321", 102);
        payBook104();
        String dup = app.getString(R.string.pay_duplicate);
        // Member 102 is refused as an existing owner. The app still writes one local buy_record,
        // and the server's bought list keeps its single entry.
        waitUntil(() -> dup.equals(payToast()) && f.frag("frag_tag_pay") == null);
        assertEquals(1, rows("buy_record", "member_id = 102 AND id = 104"));
        assertEquals(1, bought().length());
    }

    @Test
    public void waitingAnswerKeepsTheOrderForConfirmation() throws Exception {
        PayTaskSwitch.answer("8000");
        loginAs("13800000001", "123456", 101);
        payBook104();
        waitUntil(() -> f.frag("frag_tag_pay_confirm") != null);
        // The order stays in alipay with pay_status 3 while the confirm dialog is shown.
        assertEquals(1, rows("alipay", "member_id = 101 AND id = 104 AND pay_status = 3"));
        assertEquals(4, AlipayWorker.checkPayStatusInDetail(1, 101, 104, 1));
    }

    /** An order paid here but never reported, and one waiting: the next login fetches the buy list and reports the first. */
    @Test
    public void loginSendsThePaidOrdersTheServerLacks() throws Exception {
        PayDAO dao = PayDAO.getInstance();
        // Order 109 is stored and then marked successful locally without any report. Order 111 is
        // stored and moved to status 3.
        dao.insertOrUpdateAlipay(order(109));
        dao.updateAlipayOrderSuccess(1, 109, 101);
        AlipayEntity waiting = order(111);
        dao.insertOrUpdateAlipay(waiting);
        dao.updateAlipayOrder(waiting, 3);

        loginAs("13800000001", "123456", 101);
        // Login reports only 109: it becomes the second bought entry and its local row is deleted,
        // while 111 keeps status 3.
        waitUntil(() -> bought().length() == 2 && rows("alipay", "id = 109") == 0);
        assertEquals(109, bought().getJSONObject(1).getInt("id"));
        assertEquals(1, rows("alipay", "id = 111 AND pay_status = 3"));
        assertTrue(f.actions.contains("action_has_got_purchase"));
    }

    /** A new server order for member 101, as the app reads it. */
    private AlipayEntity order(int bookId) throws Exception {
        // Asks the server for a real order with the app's device token, so the JSON passed to
        // parseAlipay has the same form the app reads after a pay request.
        StubServer.Reply r = f.server.call("POST", "http://" + StubServer.API + "alipay?member_id=101&item_type=1&item_id=" + bookId
                + "&device_token=" + app.appInfo.deviceToken, null, null);
        // The title argument becomes "b" plus the id, for example b109.
        AlipayEntity ae = ResponseWorker.parseAlipay(new String(r.body, StandardCharsets.UTF_8), bookId, 1, "portal_press", "b" + bookId, 1, "cover.png");
        assertNotNull(ae);
        return ae;
    }
}

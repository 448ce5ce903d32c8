/*
 * Drives the app's account screens under Robolectric through a StoreFlow helper: each test logs
 * in, registers, resets a password or uses QQ login, then waits with waitUntil until the member,
 * the shown fragments or an alert text reach the expected state. It then checks app.member, the
 * login member kept by BookStoreAndSetDAO, the per-user record from f.user, the latest toast and
 * f.actions. setUp makes a fresh StoreFlow for each test and tearDown stops its server. The static
 * Tencent identity is put back after every test because one test changes it.
 */
package com.bravano.vvportal.worker.uiworker;

import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.StoreFlow;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in, kick and kicked; register, forgot password; QQ login and phone binding. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StoreFlow f;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        f = new StoreFlow();
        // The tests read and assert on this shared application object directly, so member state
        // from the flow is seen through it.
        app = MyApplication.instance;
    }

    @After
    public void tearDown() {
        // Tencent's identity fields are static and outlive a test, so one test's new QQ identity
        // would otherwise leak into the bound-identity QQ test that follows.
        Tencent.identityOpenId = "QQ-OPENID-BOUND";
        Tencent.identityAccessToken = "QQ-TOKEN-BOUND";
        // Stops the server held by this test's StoreFlow so it does not stay running into the next
        // test.
        f.server.stop();
    }

    /**
     * Gives the alert's text only while the view is VISIBLE and null otherwise, so a waitUntil
     * that compares with equals(alert(...)) stays false until that alert is shown with that exact
     * text.
     */
    private String alert(String tag, int id) {
        View v = f.view(tag, id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void accountLoginKeepsTheMemberHereAndTellsTheScreens() throws Exception {
        f.login("13800000001", "123456");
        // Waits for both the member id and the login fragment's removal, since the member can be
        // set before the screen closes.
        waitUntil(() -> app.member.id == 101 && f.frag("frag_tag_login") == null);
        assertEquals(1, app.member.type);
        assertEquals(101, BookStoreAndSetDAO.getInstance().getLoginMember().id);
        // The stored user record's device must equal this app's device token, so a successful
        // login records the current device.
        assertEquals(app.appInfo.deviceToken, f.user(101).getString("device"));
        assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(f.actions.contains("action_login_success"));
    }

    @Test
    public void wrongPasswordIs1110AndAMemberOnAnotherDeviceIsKickedOnContinue() throws Exception {
        f.login("13800000001", "654321");
        // A wrong password leaves the member at type 2 and shows the 1110 text in the login alert
        // rather than a toast.
        waitUntil(() -> app.getString(R.string.error_text_1110).equals(alert("frag_tag_login", R.id.tv_lgoin_account_alert)));
        assertEquals(2, app.member.type);

        // Changing the stored device makes it look as if the member is logged in elsewhere, so the
        // correct password now brings up the kick dialog instead of logging in.
        f.user(101).put("device", "another-device");
        f.login("13800000001", "123456");
        waitUntil(() -> f.frag("frag_tag_kick_member") != null && f.frag("frag_tag_kick_member").getView() != null);
        assertEquals(2, app.member.type);
        // Only the positive button of the kick dialog completes the login, after which the stored
        // device is this app's token again.
        f.click("frag_tag_kick_member", R.id.btn_alert_pos);
        waitUntil(() -> app.member.id == 101);
        assertEquals(app.appInfo.deviceToken, f.user(101).getString("device"));
    }

    @Test
    public void a1215ReplyLogsTheMemberOutAndShowsTheKickedNotice() throws Exception {
        f.login("13800000001", "123456");
        waitUntil(() -> app.member.id == 101);
        // After login, the device is changed behind the app's back, so the next request, of any
        // kind, is expected to get the 1215 reply the test name describes.
        f.user(101).put("device", "another-device");
        RequestWorker.getBuyList(null, null);
        waitUntil(() -> f.frag("frag_tag_been_kick") != null);
        assertEquals(2, app.member.type);
        assertEquals(2, BookStoreAndSetDAO.getInstance().getLoginMember().type);
        assertTrue(f.actions.contains("action_logout_success"));
    }

    @Test
    public void registerWithTheTextedCodeThenLogIn() throws Exception {
        f.store.thirdLogin();
        StoreFlow.idle();
        // The third-party screen's own-account button leads to the login screen, whose register
        // button starts registration.
        f.click("frag_tag_third_login", R.id.btn_third_party_login_vvp);
        f.click("frag_tag_login", R.id.btn_login_register);
        f.type("frag_tag_register_one", R.id.et_register_one_account, "13900000009");
        f.click("frag_tag_register_one", R.id.btn_register_one_next);
        waitUntil(() -> f.frag("frag_tag_register_two") != null);

        // A wrong code is tried first and must give the 1301 alert; the password typed with it
        // stays in its field, so the retry only replaces the code.
        f.type("frag_tag_register_two", R.id.et_register_two_code, "wrong");
        f.type("frag_tag_register_two", R.id.et_register_two_password, "secret1");
        f.click("frag_tag_register_two", R.id.btn_register_two_submit);
        waitUntil(() -> app.getString(R.string.account_error_1301).equals(alert("frag_tag_register_two", R.id.tv_register_two_alert)));

        // f.code gives the code sent for this number, which the submit then accepts.
        f.type("frag_tag_register_two", R.id.et_register_two_code, f.code("13900000009"));
        f.click("frag_tag_register_two", R.id.btn_register_two_submit);
        waitUntil(() -> f.frag("frag_tag_register_result") != null);
        f.click("frag_tag_register_result", R.id.btn_register_result_login);
        // The result's login button must close the result screen and leave the login screen
        // showing, ready for f.login.
        waitUntil(() -> f.frag("frag_tag_register_result") == null && f.frag("frag_tag_login") != null);

        f.login("13900000009", "secret1");
        waitUntil(() -> "13900000009".equals(app.member.account));
        assertEquals(1, app.member.type);
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        // Forgot password reuses the same two register screens and the same result screen as
        // registration.
        f.store.onForgetPasswordClick();
        StoreFlow.idle();
        f.type("frag_tag_register_one", R.id.et_register_one_account, "13800000002");
        f.click("frag_tag_register_one", R.id.btn_register_one_next);
        waitUntil(() -> f.frag("frag_tag_register_two") != null);
        f.type("frag_tag_register_two", R.id.et_register_two_code, f.code("13800000002"));
        f.type("frag_tag_register_two", R.id.et_register_two_password, "newpass");
        f.click("frag_tag_register_two", R.id.btn_register_two_submit);
        waitUntil(() -> f.frag("frag_tag_register_result") != null);
        // The account 13800000002 is user 102, whose stored password must become the MD5 of the
        // new one.
        assertEquals(com.bravano.vvportal.tools.VVPMD5.md5("newpass"), f.user(102).getString("password"));
    }

    @Test
    public void qqLoginOfAMemberWithAPhone() throws Exception {
        f.store.thirdLogin();
        StoreFlow.idle();
        // With the bound identity that tearDown restores, QQ login goes straight to member 103
        // with type 3, without binding a phone.
        f.click("frag_tag_third_login", R.id.btn_third_party_login_qq);
        waitUntil(() -> app.member.id == 103 && f.frag("frag_tag_third_login") == null);
        assertEquals(3, app.member.type);
        assertEquals(103, BookStoreAndSetDAO.getInstance().getLoginMember().id);
    }

    @Test
    public void qqIdentityWithoutAPhoneBindsOneAndIsLoggedIn() throws Exception {
        // An identity with no phone makes QQ login open register screen one to bind a number, and
        // the member stays at type 2 until binding finishes.
        Tencent.identityOpenId = "QQ-OPENID-NEW";
        Tencent.identityAccessToken = "QQ-TOKEN-NEW";
        f.store.thirdLogin();
        StoreFlow.idle();
        f.click("frag_tag_third_login", R.id.btn_third_party_login_qq);
        waitUntil(() -> f.frag("frag_tag_register_one") != null);
        assertEquals(2, app.member.type);

        f.type("frag_tag_register_one", R.id.et_register_one_account, "13900000010");
        f.click("frag_tag_register_one", R.id.btn_register_one_next);
        waitUntil(() -> f.frag("frag_tag_register_two") != null);
        f.type("frag_tag_register_two", R.id.et_register_two_code, f.code("13900000010"));
        f.type("frag_tag_register_two", R.id.et_register_two_password, "qqpass1");
        f.click("frag_tag_register_two", R.id.btn_register_two_submit);
        // Submitting the binding logs the member in as type 3 with the bound mobile and closes
        // both the third-party and register screens.
        waitUntil(() -> app.member.type == 3 && f.frag("frag_tag_third_login") == null);
        assertEquals("13900000010", app.member.mobile);
        assertNull(f.frag("frag_tag_register_two"));
        assertTrue(f.actions.contains("action_login_success"));
    }
}

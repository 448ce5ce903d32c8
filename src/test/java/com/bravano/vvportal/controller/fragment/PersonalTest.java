/*
 * Tests the personal tab of the store and the pages it stacks in its own child fragment manager,
 * against the StubServer's account, personal and pay data. setUp builds a StoreFlow, finds the
 * PersonalFragment among the store's fragments, and taps the personal tab. The helpers click and
 * then run the looper, look up child pages by tag after running pending transactions, and lay out
 * pull-refresh lists so their rows have view holders. Each test acts through the UI or a worker,
 * then checks the screen text, the local database rows and the server's data. tearDown stops the
 * server.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.StoreFlow;
import com.bravano.vvportal.controller.activity.ServiceActivity;
import com.bravano.vvportal.controller.fragment.dialog.ProvincePickerFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.rows;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static com.bravano.vvportal.download.ShelfTestSupport.setWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal page and its sub-pages against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    private StoreFlow f;
    private MyApplication app;
    private PersonalFragment p;

    @Before
    public void setUp() throws Exception {
        f = new StoreFlow();
        app = MyApplication.instance;
        // The page is found by type among the store's fragments. p stays null if none is a
        // PersonalFragment.
        for (Fragment x : f.store.getFragmentManager().getFragments()) {
            if (x instanceof PersonalFragment) p = (PersonalFragment) x;
        }
        click(f.store.findViewById(R.id.btn_personal));
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    private Fragment child(String tag) {
        // Sub-pages live in the personal page's child fragment manager, not the activity's.
        // Pending transactions are run first so a page just opened is found.
        FragmentManager fm = p.getChildFragmentManager();
        fm.executePendingTransactions();
        return fm.findFragmentByTag(tag);
    }

    private static void click(View v) {
        // The same zeroing as StoreFlow.click, followed by a looper run so the click's posted work
        // completes.
        UITool.lastClickTime = 0;
        v.performClick();
        idle();
    }

    private static View v(Fragment fr, int id) {
        return fr.getView().findViewById(id);
    }

    private static String text(Fragment fr, int id) {
        return ((TextView) v(fr, id)).getText().toString();
    }

    private void tap(int id) {
        click(v(p, id));
    }

    private void login101() throws Exception {
        f.login("13800000001", "123456");
        waitUntil(() -> app.member.id == 101 && f.frag("frag_tag_login") == null);
    }

    /** The list of a page, laid out so that its rows exist. */
    private static RecyclerView list(Fragment fr, int ptrId) {
        // The pull-refresh wrapper's refresh view is the RecyclerView. It is measured and laid out
        // 720 x 9000 px so that every row of these short lists is bound.
        RecyclerView rv = (RecyclerView) ((PullRefreshRecyclerView) v(fr, ptrId)).getRefreshView();
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 9000);
        return rv;
    }

    /** View id of the row at pos of the page's list (id 0: the row). */
    private static View row(Fragment fr, int ptrId, int pos, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so pos must
        // be inside the laid-out area.
        View item = list(fr, ptrId).findViewHolderForAdapterPosition(pos).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    private static String rowText(Fragment fr, int ptrId, int pos, int id) {
        return ((TextView) row(fr, ptrId, pos, id)).getText().toString();
    }

    private JSONArray bought() throws Exception {
        return f.server.data.getJSONObject("pay").getJSONArray("bought");
    }

    @Test
    public void personalPageShowsMemberAndUnreadCountAndStacksItsPages() throws Exception {
        // As a guest, the page shows the guest name and the login button. The unread count reaches
        // 7 once messages are loaded.
        assertEquals(app.getString(R.string.personal_guest), text(p, R.id.tv_personal_name));
        assertEquals(View.VISIBLE, v(p, R.id.btn_personal_login).getVisibility());
        waitUntil(() -> "7".equals(text(p, R.id.tv_personal_msg_count)));

        // Settings, then the agreement page, stack two pages, and the title follows the top one.
        // Back pops only the agreement.
        tap(R.id.btn_personal_setting);
        click(v(child("frag_personal_setting"), R.id.btn_setting_agreement));
        assertEquals(app.getString(R.string.personal_agreement), text(p, R.id.tv_personal_title));
        assertFalse(p.isLastFrag());
        f.store.onBackPressed();
        assertEquals(app.getString(R.string.personal_setting), text(p, R.id.tv_personal_title));
        // The return button pops back to the first page. On that page the button is INVISIBLE,
        // keeping its space, not GONE.
        tap(R.id.btn_personal_return);
        assertTrue(p.isLastFrag());
        assertEquals(View.INVISIBLE, v(p, R.id.btn_personal_return).getVisibility());
        assertTrue(p.popChildFragment());

        // a member: its name, and its own message counts too
        login101();
        // After login the name is member 101's, and the count rises from the guest's 7 to 8.
        waitUntil(() -> "Reader One".equals(text(p, R.id.tv_personal_name)) && "8".equals(text(p, R.id.tv_personal_msg_count)));
        assertEquals(View.GONE, v(p, R.id.btn_personal_login).getVisibility());
    }

    private Fragment openMessages() throws Exception {
        // Waiting for the count first ensures the messages are loaded before the list is opened.
        // The list then has the guest's 7 rows.
        waitUntil(() -> "7".equals(text(p, R.id.tv_personal_msg_count)));
        tap(R.id.btn_personal_message);
        Fragment m = child("frag_personal_message");
        waitUntil(() -> list(m, R.id.ptr_message).getAdapter().getItemCount() == 7);
        return m;
    }

    @Test
    public void messagesListedAndReadLowersTheCount() throws Exception {
        Fragment m = openMessages();
        // The list is newest first, so the oldest message sits at the last position, 6.
        assertEquals("Welcome to VVPortal", rowText(m, R.id.ptr_message, 6, R.id.tv_message_title));
        // Opening the row marks it read: the count drops from 7 to 6 and the unread dot disappears
        // at once.
        click(row(m, R.id.ptr_message, 6, 0));
        assertEquals("6", text(p, R.id.tv_personal_msg_count));
        assertEquals(View.GONE, row(m, R.id.ptr_message, 6, R.id.v_message_unread).getVisibility());
        // The server records the read on the first message of its array, the one shown last in the
        // list.
        waitUntil(() -> f.server.data.getJSONObject("personal").getJSONArray("messages").getJSONObject(0).has("read_by"));
        // counted again from the database: the same
        BroadcastTool.sendLocalBroadcast(new Intent("action_get_msg_count"));
        waitUntil(() -> rows("message", "message_read_status = 1") == 6);
        assertEquals("6", text(p, R.id.tv_personal_msg_count));
    }

    @Test
    public void messageAttachmentsOpenUrlServiceSeriesLoginPayAndBook() throws Exception {
        Fragment m = openMessages();
        int ptr = R.id.ptr_message;
        // newest first: url, service, series, member book, paid book, free book
        click(row(m, ptr, 0, R.id.tv_message_action));
        // A URL attachment starts an ACTION_VIEW intent with the message's link.
        Intent url = shadowOf(f.store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://api.portal.example/share/spring", url.getDataString());
        click(row(m, ptr, 1, R.id.tv_message_action));
        Intent service = shadowOf(f.store).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("bundle_key_service_id", 0));
        // A series message shows its second button, and its action opens the series dialog in the
        // store's fragment manager.
        assertEquals(View.VISIBLE, row(m, ptr, 2, R.id.tv_message_second).getVisibility());
        click(row(m, ptr, 2, R.id.tv_message_action));
        assertNotNull(f.frag("frag_tag_series_dialog"));
        // For a guest, the member book's second button reads as the login label and opens the
        // third-party chooser.
        assertEquals(app.getString(R.string.personal_login), rowText(m, ptr, 3, R.id.tv_message_second));
        click(row(m, ptr, 3, R.id.tv_message_second));
        assertNotNull(f.frag("frag_tag_third_login"));
        // The paid book's second button opens the pay dialog.
        click(row(m, ptr, 4, R.id.tv_message_second));
        assertNotNull(f.frag("frag_tag_pay"));
        // The free book has no second button. Its action, labelled with the read text, starts the
        // viewer loading activity.
        assertEquals(app.getString(R.string.personal_msg_read), rowText(m, ptr, 5, R.id.tv_message_action));
        assertEquals(View.GONE, row(m, ptr, 5, R.id.tv_message_second).getVisibility());
        click(row(m, ptr, 5, R.id.tv_message_action));
        assertEquals(ViewerLoadingActivity.class.getName(), shadowOf(f.store).getNextStartedActivity().getComponent().getClassName());
        // The welcome message carries no attachment, so its action is hidden.
        assertEquals(View.GONE, row(m, ptr, 6, R.id.tv_message_action).getVisibility());
    }

    @Test
    public void purchasesListedOpenedAndDownloaded() throws Exception {
        // Turns Wi-Fi on for the download started from the list below.
        setWifi(true);
        login101();
        // Times are in seconds. Book 104 is bought now and series 1 (type 2) a minute earlier, so
        // 104 is listed first.
        long now = System.currentTimeMillis() / 1000;
        bought().put(new JSONObject().put("user_id", 101).put("id", 104).put("type", 1).put("time", now));
        bought().put(new JSONObject().put("user_id", 101).put("id", 1).put("type", 2).put("time", now - 60));
        tap(R.id.btn_personal_purchase);
        PurchaseFragment pf = (PurchaseFragment) child("frag_personal_purchase");
        // Called directly so the list fetches the purchases added after login.
        pf.onRefresh();
        int ptr = R.id.ptr_purchase;
        // Waits for both rows, and for the first row's view type to be 1, before reading row
        // texts.
        waitUntil(() -> list(pf, ptr).getAdapter().getItemCount() == 2 && list(pf, ptr).getAdapter().getItemViewType(0) == 1);
        assertEquals("The Salt Road", rowText(pf, ptr, 0, R.id.tv_purchase_name));
        assertEquals("Harbor Stories", rowText(pf, ptr, 1, R.id.tv_purchase_name));
        click(row(pf, ptr, 0, R.id.iv_purchase_cover));
        assertEquals(ViewerLoadingActivity.class.getName(), shadowOf(f.store).getNextStartedActivity().getComponent().getClassName());
        click(row(pf, ptr, 0, R.id.tv_purchase_action));
        // The download adds a book_shelf row for member 101's book 104, and the row's button stops
        // showing the download label.
        waitUntil(() -> rows("book_shelf", "member_id = 101 AND id = 104 AND type = 1") == 1
                && !app.getString(R.string.personal_purchase_download).equals(rowText(pf, ptr, 0, R.id.tv_purchase_action)));

        // a newer purchase comes first while the rows are off screen: a download event of 104 moves no other row
        bought().put(new JSONObject().put("user_id", 101).put("id", 105).put("type", 1).put("time", now + 60));
        // Book 105 is a minute newer, so the refresh moves 104 to row 1. The list is hidden while
        // the refresh and the stop event of 104 are handled.
        final RecyclerView rv = list(pf, ptr);
        rv.setVisibility(View.GONE);
        pf.onRefresh();
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        BroadcastTool.sendLocalBroadcast(new Intent("action_download_stop").putExtra("key_download_id", 104));
        idle();
        rv.setVisibility(View.VISIBLE);
        // Row 0 is now 105 and still shows the download label, so the event for 104 was not
        // applied to the row 104 used to occupy.
        assertEquals(app.getString(R.string.personal_purchase_download), rowText(pf, ptr, 0, R.id.tv_purchase_action));
    }

    @Test
    public void servicesReadAndJoinListsAndTheServicePage() throws Exception {
        login101();
        tap(R.id.btn_personal_service);
        ServiceFragment sf = (ServiceFragment) child("frag_personal_service");
        int ptr = R.id.ptr_service;
        // read: the talks (101) and the club (everyone), newest first; joined: the club
        waitUntil(() -> list(sf, ptr).getAdapter().getItemCount() == 3);
        assertEquals("Author talks", rowText(sf, ptr, 1, R.id.tv_service_title));
        // After the join button in row 0 is tapped, the list has two rows and row 1 is the club.
        click(row(sf, ptr, 0, R.id.btn_service_join));
        assertEquals(2, list(sf, ptr).getAdapter().getItemCount());
        assertEquals("Reading club", rowText(sf, ptr, 1, R.id.tv_service_title));

        // The read button is tapped again, and then the whole of row 1. That starts an activity
        // whose extras carry the URL of service 2.
        click(row(sf, ptr, 0, R.id.btn_service_read));
        click(row(sf, ptr, 1, 0));
        Intent intent = shadowOf(f.store).getNextStartedActivity();
        assertEquals("http://api.portal.example/service/2", intent.getStringExtra("bundle_key_service_url"));
        // The intent is built as a real ServiceActivity. Its web view's last loaded URL must carry
        // the service and member ids.
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        WebView web = service.findViewById(R.id.wv_service);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("service_id=2") && page.contains("member_id=101"));
        // the member joins on the page: the list is fetched again when the page quits
        assertTrue(new String(f.server.call("GET", "api.portal.example/service/2/join?member_id=101", null, null).body, "UTF-8").contains("joined"));
        // The join URL is then passed to the page's web client, as the web view would pass it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.portal.example/service/2/join?member_id=101");
        // Quitting finishes the page. Back on the join list, the list is fetched again and now has
        // 3 rows.
        click(service.findViewById(R.id.btn_service_quit));
        assertTrue(service.isFinishing());
        click(row(sf, ptr, 0, R.id.btn_service_join));
        waitUntil(() -> list(sf, ptr).getAdapter().getItemCount() == 3);
    }

    @Test
    public void settingsCacheSizeClearAndLogout() throws Exception {
        login101();
        // the image cache gets its own folder (else it is the app's cache folder, Volley's too)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache is emptied first, so the file written next is its only content.
        File dir = FileTool.getImgCacheDir();
        FileWorker.clearCache();
        RandomAccessFile big = new RandomAccessFile(new File(dir, "big"), "rw");
        // 1572864 bytes is 1.5 x 1048576, which the settings page shows as "1.50M".
        big.setLength(1572864);
        big.close();
        tap(R.id.btn_personal_setting);
        Fragment s = child("frag_personal_setting");
        waitUntil(() -> "1.50M".equals(text(s, R.id.tv_setting_cache_size)));
        click(v(s, R.id.btn_setting_clear_cache));
        // covers the open screens load may be cached again meanwhile: a few KB at most
        waitUntil(() -> !new File(dir, "big").exists() && text(s, R.id.tv_setting_cache_size).startsWith("0.0"));
        assertEquals(app.getString(R.string.personal_clear_cache_success), ShadowToast.getTextOfLatestToast());

        // Confirming logout returns the app to a type 2 member, closes the settings page, removes
        // the device from user 101 on the server, and shows the guest name.
        click(v(s, R.id.btn_setting_logout));
        click(v(child("frag_logout"), R.id.btn_alert_pos));
        waitUntil(() -> app.member.type == 2 && child("frag_personal_setting") == null);
        assertFalse(f.user(101).has("device"));
        assertEquals(app.getString(R.string.personal_guest), text(p, R.id.tv_personal_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileFieldsAvatarNicknameAndPasswordSaved() throws Exception {
        login101();
        tap(R.id.ll_personal_head);
        Fragment e = child("frag_personal_edit_info");
        FragmentManager efm = e.getChildFragmentManager();

        // The picker saves when its title is tapped. Female becomes gender 2 in memory, on screen
        // and on the server.
        click(v(e, R.id.btn_edit_info_gender));
        Fragment g = efm.findFragmentByTag("frag_picker_gender");
        ((RadioGroup) v(g, R.id.gender_radio)).check(R.id.gender_female);
        click(v(g, R.id.tv_gender_picker_title));
        waitUntil(() -> app.member.gender == 2 && "Female".equals(text(e, R.id.tv_edit_info_gender)));
        assertEquals(2, f.user(101).getInt("gender"));

        click(v(e, R.id.btn_edit_info_birthday));
        Fragment d = efm.findFragmentByTag("frag_picker_date");
        ((DatePicker) v(d, R.id.date_picker)).updateDate(1990, 4, 7);
        click(v(d, R.id.tv_date_picker_title));
        // clear() zeroes the time fields, so day is local midnight of that date. The server stores
        // it in seconds.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1990, 4, 7);
        waitUntil(() -> "1990-05-07".equals(text(e, R.id.tv_edit_info_birthday)));
        assertEquals(day.getTimeInMillis() / 1000, f.user(101).getLong("birthday"));

        click(v(e, R.id.btn_edit_info_province));
        ProvincePickerFragment pp = (ProvincePickerFragment) efm.findFragmentByTag("frag_picker_province");
        // The province is chosen by name, and the server stores it as number 11.
        pp.onProvinceItemClick("Zhejiang");
        click(v(pp, R.id.tv_province_picker_title));
        waitUntil(() -> "Zhejiang".equals(text(e, R.id.tv_edit_info_province)));
        assertEquals(11, f.user(101).getInt("province"));

        click(v(e, R.id.btn_edit_info_nickname));
        Fragment n = child("frag_personal_modify_name");
        ((TextView) v(n, R.id.et_modify_nick_name)).setText("Harbor Reader");
        click(v(n, R.id.btn_modify_nick_name_save));
        // The nickname page closes when the save succeeds. The new name appears on the personal
        // page, on the server, and in the stored login member.
        waitUntil(() -> child("frag_personal_modify_name") == null && "Harbor Reader".equals(text(p, R.id.tv_personal_name)));
        assertEquals("Harbor Reader", f.user(101).getString("nickname"));
        assertEquals("Harbor Reader", BookStoreAndSetDAO.getInstance().getLoginMember().nickname);

        // A 300 x 200 PNG in the cache folder serves as the picked image.
        File png = new File(app.getCacheDir(), "pick.png");
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // The pick result is handed to the edit page directly, with request code 41 and the file's
        // URI as data.
        e.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil(() -> app.member.logoUrl != null && FileTool.getHeadImgFileByMember().isFile());
        // The saved head image decodes 200 px wide from the 300 px source, and the server serves
        // the uploaded logo URL with code 200.
        assertEquals(200, EditInfoFragment.decode(FileTool.getHeadImgFileByMember()).getWidth());
        assertEquals(200, f.server.call("GET", app.member.logoUrl, null, null).code);

        click(v(e, R.id.btn_edit_info_password));
        Fragment w = child("frag_personal_modify_pwd");
        ((TextView) v(w, R.id.et_modify_password_old)).setText("nope");
        ((TextView) v(w, R.id.et_modify_password_new)).setText("abc123");
        ((TextView) v(w, R.id.et_modify_password_confirm)).setText("abc123");
        // A wrong old password shows the alert text and leaves the page open.
        click(v(w, R.id.btn_modify_password_save));
        waitUntil(() -> app.getString(R.string.personal_password_wrong).equals(text(w, R.id.tv_modify_password_alert)));
        ((TextView) v(w, R.id.et_modify_password_old)).setText("123456");
        click(v(w, R.id.btn_modify_password_save));
        waitUntil(() -> child("frag_personal_modify_pwd") == null);
        // The server stores the MD5 of the new password.
        assertEquals(VVPMD5.md5("abc123"), f.user(101).getString("password"));
    }

    @Test
    public void everyProfileFieldRefusedOrUnreachableKeepsTheMember() throws Exception {
        login101();
        tap(R.id.ll_personal_head);
        // Every edit result, success or fail, is collected in arrival order.
        final List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_worker_edit_info_success");
        filter.addAction("action_worker_edit_info_fail");
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        File notImage = new File(app.getCacheDir(), "note.txt");
        new FileOutputStream(notImage).write("not an image".getBytes());
        // the server refuses each: a birth date to come, province 35, gender 3, a blank nickname, a text file
        Object[] bad = {String.valueOf(System.currentTimeMillis() / 1000 + 86400), "35", "3", " ", notImage};
        // Each call waits for its own result before the next one, so result i belongs to type i.
        // The result carries the type in key_worker_data_2 and the value 1401 in key_worker_data.
        for (int type = 0; type < bad.length; type++) {
            EditInfoWorker.saveUserInfo(type, bad[type]);
            final int n = type + 1;
            waitUntil(() -> results.size() == n);
            assertEquals(type, results.get(type).getIntExtra("key_worker_data_2", -1));
            assertEquals(1401, results.get(type).getSerializableExtra("key_worker_data"));
        }
        // After the refusals, the member's gender, nickname and logo are unchanged, and the server
        // holds no birthday.
        assertEquals(app.getString(R.string.personal_save_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.member.gender);
        assertEquals("Reader One", app.member.nickname);
        assertNull(app.member.logoUrl);
        assertFalse(f.user(101).has("birthday"));

        // With the server stopped, the sixth result is a fail broadcast and the nickname stays.
        f.server.stop();
        EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_NICK, "Nobody");
        waitUntil(() -> results.size() == 6);
        assertEquals("action_worker_edit_info_fail", results.get(5).getAction());
        assertEquals("Reader One", app.member.nickname);
    }

    @Test
    public void agreementAndAboutPages() throws Exception {
        tap(R.id.btn_personal_setting);
        click(v(child("frag_personal_setting"), R.id.btn_setting_about_us));
        assertEquals(app.getString(R.string.personal_about_us), text(p, R.id.tv_personal_title));
        // The about page shows the version from appInfo.curVersionName.
        assertEquals("Version " + app.appInfo.curVersionName, text(child("frag_personal_about_us"), R.id.tv_about_us_version));
        tap(R.id.btn_personal_return);
        click(v(child("frag_personal_setting"), R.id.btn_setting_agreement));
        assertNotNull(child("frag_personal_agreement").getView());
        assertEquals(app.getString(R.string.personal_agreement), text(p, R.id.tv_personal_title));
    }

    private String activate(String code) throws Exception {
        Fragment a = child("frag_personal_activate");
        TextView result = (TextView) v(a, R.id.tv_activate_result);
        View button = v(a, R.id.btn_activate);
        ((TextView) v(a, R.id.et_activate_code)).setText(code);
        // The result text is read once the button is enabled again after the request.
        click(button);
        waitUntil(button::isEnabled);
        return result.getText().toString();
    }

    @Test
    public void codeActivatedOnceThenThePurchasesShown() throws Exception {
        login101();
        tap(R.id.btn_personal_activate);
        // An unknown code gives the error text, and a used code gives the used text.
        assertEquals(app.getString(R.string.activate_code_error), activate("VVP-NONE-0000"));
        assertEquals(app.getString(R.string.activate_code_used), activate("VVP-LANT-0004"));
        // a code for an item the member owns already
        bought().put(new JSONObject().put("user_id", 101).put("id", 105).put("type", 1).put("time", 1));
        assertEquals(app.getString(R.string.pay_duplicate), activate("VVP-MAPS-0002"));
        // The lowercase code is accepted, yet the uppercase form is reported as used afterwards,
        // so codes match regardless of case.
        assertEquals(app.getString(R.string.activate_success), activate("vvp-salt-0001"));
        // A success replaces the activate page with the purchase page, which then lists two
        // purchases.
        waitUntil(() -> child("frag_personal_purchase") != null && child("frag_personal_activate") == null);
        assertTrue(f.server.data.getJSONObject("pay").toString().contains("\"id\":104"));
        PurchaseFragment pf = (PurchaseFragment) child("frag_personal_purchase");
        waitUntil(() -> list(pf, R.id.ptr_purchase).getAdapter().getItemCount() == 2);
        // Returning and reopening activate checks that the code is refused as used once redeemed.
        tap(R.id.btn_personal_return);
        tap(R.id.btn_personal_activate);
        assertEquals(app.getString(R.string.activate_code_used), activate("VVP-SALT-0001"));
    }
}

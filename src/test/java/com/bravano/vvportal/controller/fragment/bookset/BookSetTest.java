package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.ShelfTestSupport;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSlideHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetListSpreadHolder;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

import static com.bravano.vvportal.StoreFlow.idle;
import static com.bravano.vvportal.StoreFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book set app (J24-J26): home page channels and their buttons, the side menu, the single book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BookSetTest {
    private StubServer server;
    private BookSetActivity act;
    private RecyclerView rv;

    /** The start with the server set to the app type; waits for the home page's rows. */
    private void open(String appType, final int rows) throws Exception {
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        System.setProperty("stub.appType", appType);
        server = new StubServer().start();
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        act = Robolectric.buildActivity(BookSetActivity.class, next[0]).setup().get();
        rv = (RecyclerView) ((PullRefreshRecyclerView) frag("frag_home_page").getView().findViewById(R.id.ptr_rv_home_page)).getRefreshView();
        waitUntil(() -> rv.getAdapter().getItemCount() == rows && rv.findViewHolderForAdapterPosition(0) != null);
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.appType");
        server.stop();
    }

    private Fragment frag(String tag) {
        act.getFragmentManager().executePendingTransactions();
        return act.getFragmentManager().findFragmentByTag(tag);
    }

    private RecyclerView.ViewHolder row(int position) {
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static void click(View v) {
        UITool.lastClickTime = 0;
        v.performClick();
        idle();
    }

    /** The action button of the cover page of a book in a big cover row. */
    private static View coverButton(ViewPager vp, int bookId) {
        for (int i = 0; i < vp.getChildCount(); i++) {
            View b = vp.getChildAt(i).findViewById(R.id.btn_big_cover_action);
            if (((Book) b.getTag(R.id.book_set_goods_obj)).id == bookId) return b;
        }
        return null;
    }

    @Test
    public void j26SingleBookShowsItsCoverOverItsBlurAndDownloadsOncePaid() throws Exception {
        Field dm = DownloadManager.class.getDeclaredField("instance");
        dm.setAccessible(true);
        dm.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShelfTestSupport.setWifi(true);
        open("1", 1);
        BigCoverHolder holder = (BigCoverHolder) row(0);
        ViewPager vp = (ViewPager) holder.itemView.findViewById(R.id.vp_book_set_big_cover);
        assertEquals(1, vp.getAdapter().getCount());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_indicator_book_set).getVisibility());
        assertEquals(2, (int) coverButton(vp, 104).getTag(R.id.book_set_action_free_type));

        String url = ImageTool.getBookCoverUrl("portal_press", "salt_road", "cover.png", 3);
        final ImageView bg = (ImageView) frag("frag_home_page").getView().findViewById(R.id.iv_single_bg);
        waitUntil(() -> bg.getDrawable() != null);
        Bitmap blur = ((BitmapDrawable) bg.getDrawable()).getBitmap();
        assertTrue(blur == act.getDataFragment().getSingleBlurBitmap(url));
        assertNotNull(MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url) + ".blur"));

        // Member 102 owns the book: once logged in the home page knows it paid and downloads it.
        act.thirdLogin();
        idle();
        click(frag("frag_tag_third_login").getView().findViewById(R.id.btn_third_party_login_vvp));
        ((android.widget.TextView) frag("frag_tag_login").getView().findViewById(R.id.et_login_account)).setText("13800000002");
        ((android.widget.TextView) frag("frag_tag_login").getView().findViewById(R.id.et_login_password)).setText("654321");
        click(frag("frag_tag_login").getView().findViewById(R.id.btn_login_login));
        waitUntil(() -> ViewerDAO.getInstance().getDownloadStatus(104)[0] == 3);
        assertEquals(0, (int) coverButton((ViewPager) row(0).itemView.findViewById(R.id.vp_book_set_big_cover), 104)
                .getTag(R.id.book_set_action_free_type));
    }
}

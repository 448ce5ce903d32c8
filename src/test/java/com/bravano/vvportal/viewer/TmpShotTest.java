package com.bravano.vvportal.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.ShelfTestSupport;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpShotTest {
    void shot(BookActivity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        StubServer server = new StubServer().start();
        android.app.Activity store = ShelfTestSupport.openStore();
        ShelfTestSupport.setWifi(true);
        ViewerBookState.getInstance().release();
        BookViewerWorker.getInstance().openBookLoadingAct(store, 101, false, false, 1, "p", "i");
        final android.app.Activity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        final android.content.Intent[] next = new android.content.Intent[1];
        ShelfTestSupport.waitUntil(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        final BookActivity a = Robolectric.buildActivity(BookActivity.class, next[0]).setup().visible().get();
        ShelfTestSupport.waitUntil(() -> ViewerBookState.getInstance().bookMenuArray != null && !ViewerBookState.getInstance().bookMenuArray.isEmpty());
        shot(a, "1");
        a.findViewById(R.id.btn_viewer_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShelfTestSupport.waitUntil(() -> ((android.widget.ImageView) a.findViewById(R.id.iv_viewer_page_left)).getDrawable() != null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // show bars
        java.lang.reflect.Method m = BookActivity.class.getDeclaredMethod("setBarsVisible", boolean.class);
        m.setAccessible(true); m.invoke(a, true);
        shot(a, "2");
        a.findViewById(R.id.btn_viewer_contents).performClick();
        shot(a, "3");
        server.stop();
    }
}

/*
 * Walks the app from WelcomeActivity to the last screen it reaches under Robolectric with native
 * graphics, saving a PNG and a text dump for each screen. The single test builds an activity and
 * calls settle, which runs the main looper and background work until the activity starts another
 * one or its texts stop changing. It then calls show to render and log the screen, and builds the
 * returned intent as the next activity. The shot field is shared by every show call, so file
 * numbers follow the order in which screens were shown. The StubServer is stopped in finally, so
 * it is released even when a screen throws.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; surefire leaves it out of the normal run):
 * mvn test -Dtest=StartHost [-Dstub.appType=2]. It starts the stand-in server, launches
 * WelcomeActivity under Robolectric, follows each activity it starts, and for each screen saves
 * target/start/NN-Name.png and prints the texts shown. On the store's main screen it also taps
 * each bottom-bar tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {
    /**
     * SETTLE_MS is how long the visible texts must stay unchanged before settle stops waiting.
     * WAIT_MS caps one settle call at 30 s in all.
     */
    private static final long SETTLE_MS = 3000;
    private static final long WAIT_MS = 30000;

    /**
     * A relative path, resolved against the working directory of the test JVM.
     */
    private final File outDir = new File("target/start");
    /**
     * Incremented before each file name is built, so the first shot is numbered 01.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        try {
            // Shots from earlier runs are removed so the numbering is not mixed with stale files.
            // listFiles returns null when the folder cannot be listed, hence the check.
            outDir.mkdirs();
            File[] old = outDir.listFiles();
            if (old != null) for (File f : old) f.delete();
            Activity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            while (act != null) {
                Intent next = settle(act);
                show(act, act.getClass().getSimpleName());
                if (act instanceof BookStoreActivity) {
                    // Tab ids and names are paired by index. The loop stops as soon as a tap
                    // starts an activity; the remaining tabs are skipped and that activity is
                    // followed instead.
                    int[] tabs = {R.id.btn_discover, R.id.btn_bookshelf, R.id.btn_personal, R.id.btn_recommend};
                    String[] names = {"Discover", "Bookshelf", "Personal", "Recommend"};
                    for (int i = 0; i < tabs.length && next == null; i++) {
                        act.findViewById(tabs[i]).performClick();
                        next = settle(act);
                        show(act, "BookStoreActivity-" + names[i]);
                    }
                }
                // A null intent means settle went quiet or timed out. An intent without a
                // component, such as an implicit view action, names no class to build, so the walk
                // ends.
                if (next == null || next.getComponent() == null) {
                    System.out.println("[start] no further activity; finishing: " + act.isFinishing());
                    break;
                }
                System.out.println("[start] started " + next.getComponent().getClassName());
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The started intent itself is passed in, so the next activity sees its extras.
                act = Robolectric.buildActivity(cls, next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper (with pauses for the background work) until act starts an activity, or
     * until nothing has changed for SETTLE_MS; returns the started intent or null.
     */
    private Intent settle(Activity act) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        long quietSince = System.currentTimeMillis();
        String last = texts(act);
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock by 50 ms and runs what falls due.
            // The Thread.sleep below gives real background threads, such as requests to the
            // StubServer, wall time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(act).getNextStartedActivity();
            if (next != null) return next;
            String now = texts(act);
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > SETTLE_MS && !(act instanceof WelcomeActivity && !act.isFinishing())) {
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void show(Activity act, String name) throws Exception {
        View decor = act.getWindow().getDecorView();
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // The decor view is measured and laid out at the exact display size before drawing. The
        // qualifiers w360dp-h640dp-xhdpi give 2x density, so the shot is 720 x 1280 px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // %02d pads the counter, so the third shot of the store becomes 03-BookStoreActivity.png.
        File png = new File(outDir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen " + name + " -> " + png.getPath());
        System.out.println("[start]   shows: " + texts(act));
        // This reads the latest toast of the whole run, so one toast may be printed under several
        // screens.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[start]   last toast: " + toast);
    }

    /** The texts of the text views shown on the screen, in layout order. */
    private static String texts(Activity act) {
        // The " | "-joined string also serves settle as its fingerprint for detecting change.
        List<String> out = new ArrayList<>();
        collect(act.getWindow().getDecorView(), out);
        return String.join(" | ", out);
    }

    private static void collect(View v, List<String> out) {
        // Views that are not shown or have no visible rectangle are pruned with their whole
        // subtree, so pages hidden in a pager add nothing.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Whitespace-only texts are dropped, and kept texts are trimmed.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}

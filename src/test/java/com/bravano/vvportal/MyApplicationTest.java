/*
 * Robolectric tests that run MyApplication.onCreate again against prepared preferences, APK
 * entries, files and database rows, then check what start-up chose or changed. They cover the
 * market flag, the version names, the one-time removal of old databases and folders, and the
 * download statuses. The executor is drained before each test and after each start, so background
 * start-up work has finished before any assertion.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.PrefsWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Marked mounted so that the folders the tests create and check are available when
        // onCreate runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Waits for work left by the application's own first start, so that it cannot overlap the
        // test's setup.
        app.executorService.shutdown();
        assertTrue(app.executorService.awaitTermination(20, TimeUnit.SECONDS));
        // The preferences are cleared, so each test begins as a first run with no stored market
        // flag or version.
        app.getSharedPreferences("vvp_prefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Runs onCreate again as a new start and waits for its background work. */
    private void start() throws Exception {
        app.onCreate();
        app.executorService.shutdown();
        assertTrue(app.executorService.awaitTermination(20, TimeUnit.SECONDS));
    }

    /**
     * Writes a temporary zip holding one empty entry with the given name; the tests set it as the
     * app's sourceDir.
     */
    private String apkWith(String entry) throws Exception {
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry(entry));
            out.closeEntry();
        }
        return apk.getAbsolutePath();
    }

    @Test
    public void marketFlagFromPrefsThenApkThenDefault() throws Exception {
        // Trace: with "5" stored, that value wins over the entry's 7. With the stored flag empty,
        // "7" is taken from the entry name and saved. With no such entry, the default "1" is used
        // and saved.
        app.getApplicationInfo().sourceDir = apkWith("META-INF/marketflag_7_x");
        PrefsWorker.putMarketFlag("5");
        start();
        assertEquals("5", app.marketFlag);

        PrefsWorker.putMarketFlag("");
        start();
        assertEquals("7", app.marketFlag);
        assertEquals("7", PrefsWorker.getMarketFlag());

        app.getApplicationInfo().sourceDir = apkWith("META-INF/MANIFEST.MF");
        PrefsWorker.putMarketFlag("");
        start();
        assertEquals("1", app.marketFlag);
        assertEquals("1", PrefsWorker.getMarketFlag());
    }

    @Test
    public void versionNamesOnFirstRunAndAfterUpgrade() throws Exception {
        // On a first run at 2.0, the current and old names are both 2.0 and lastSrcVersion is 2.5.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        start();
        assertEquals("2.0", app.appInfo.curVersionName);
        assertEquals("2.0", app.appInfo.oldVersionName);
        assertEquals("2.5", app.appInfo.lastSrcVersion);

        // After the upgrade to 2.1, the old name stays 2.0, including on a further start at the
        // same version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        start();
        assertEquals("2.1", app.appInfo.curVersionName);
        assertEquals("2.0", app.appInfo.oldVersionName);
        start();
        assertEquals("2.0", app.appInfo.oldVersionName);
        assertEquals("2.1", PrefsWorker.getCurVersionName());
    }

    @Test
    public void oldDatabasesAndFoldersRemovedOnce() throws Exception {
        // Old databases, an oldversion folder and a token file are set up before the first start.
        app.openOrCreateDatabase("vvportal_2_2.db", Context.MODE_PRIVATE, null).close();
        app.openOrCreateDatabase("startiadownload.db", Context.MODE_PRIVATE, null).close();
        File old = new File(FileTool.getAppFile(), "oldversion");
        assertTrue(new File(old, "page").mkdirs());
        File token = FileTool.getAppTokenFile();
        assertTrue(token.createNewFile());

        // The first start deletes the databases and the folder, keeps the token file, creates the
        // book directory and records the deletion.
        start();
        assertFalse(PrefsWorker.getIsNotVersion2_2());
        assertFalse(Arrays.asList(app.databaseList()).contains("vvportal_2_2.db"));
        assertFalse(Arrays.asList(app.databaseList()).contains("startiadownload.db"));
        assertFalse(old.exists());
        assertTrue(token.exists());
        assertTrue(FileTool.getBookDir().isDirectory());
        assertTrue(PrefsWorker.isOldDatabaseDelete());

        // The folder is recreated and a second start leaves it in place, so the cleanup runs only
        // once.
        assertTrue(old.mkdirs());
        start();
        assertTrue(PrefsWorker.getIsNotVersion2_2());
        assertTrue(old.exists());
    }

    @Test
    public void downloadingBooksStoppedAtStart() throws Exception {
        // Each pair is book_id and d_status. Expected after start: 1→2, 4→2, 3 stays 3, 2 stays 2.
        int[][] rows = {{1, 1}, {2, 4}, {3, 3}, {4, 2}};
        for (int[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("book_id", row[0]);
            v.put("d_status", row[1]);
            DatabaseConnectionTool.getInstance().getDatabase().insert("book_download", null, v);
        }
        start();
        // Rows are read in book_id order so that they line up with the expected statuses, and
        // try-with-resources closes the cursor.
        try (Cursor c = DatabaseConnectionTool.getInstance().getDatabase()
                .rawQuery("SELECT d_status FROM book_download ORDER BY book_id", null)) {
            int[] expected = {2, 2, 3, 2};
            for (int e : expected) {
                assertTrue(c.moveToNext());
                assertEquals(e, c.getInt(0));
            }
        }
    }
}

/*
 * Tests CrashHandler against StubServer: a crash is written to a file in the error log folder and
 * handed on to the handler that was default before, and the next init zips pending logs and
 * uploads them, emptying both folders on success and keeping the zip when the upload fails. setUp
 * installs a recording handler as that earlier default and tearDown restores the JVM's own;
 * start() drains the app executor around each init so its uploads have ended before the checks.
 */
package com.bravano.vvportal.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private StubServer server;
    /**
     * A one-element array so the anonymous handler can store the throwable it receives.
     */
    private final Throwable[] passedOn = new Throwable[1];
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StubServer().start();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before CrashHandler is initialised, so it is the handler the crash is passed
        // on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        server.stop();
    }

    /** CrashHandler as a start installs it, with its background work waited for. */
    private static CrashHandler start() throws Exception {
        MyApplication app = MyApplication.instance;
        // Earlier work on the executor is drained first, so it does not mix with this init.
        app.executorService.shutdown();
        app.executorService.awaitTermination(20, TimeUnit.SECONDS);
        app.executorService = Executors.newCachedThreadPool();
        CrashHandler handler = CrashHandler.getInstanceAndInit();
        app.executorService.shutdown();
        // Fails if the init's work, uploads included, takes longer than 20 seconds; a new pool
        // then replaces the shut one.
        assertTrue(app.executorService.awaitTermination(20, TimeUnit.SECONDS));
        app.executorService = Executors.newCachedThreadPool();
        return handler;
    }

    private static String unzipText(byte[] zip) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                sb.append(e.getName()).append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    @Test
    public void crashIsLoggedThenZippedAndUploadedAtNextStart() throws Exception {
        CrashHandler handler = start();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        IllegalStateException crash = new IllegalStateException("boom in test");

        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        File[] logs = FileTool.getErrorLogDir().listFiles();
        // Exactly one log file, holding the crash message.
        assertEquals(1, logs.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("boom in test"));

        // The second start zips that log, uploads it and deletes both the log and the zip.
        start();
        assertEquals(1, server.uploads.size());
        assertTrue(server.uploads.get(0).getKey().startsWith("logupload.portal.example/templog/crash_"));
        String text = unzipText(server.uploads.get(0).getValue());
        assertTrue(text.contains(".log\n") && text.contains("IllegalStateException: boom in test"));
        assertEquals(0, FileTool.getErrorLogDir().listFiles().length);
        assertEquals(0, FileTool.getErrorZipDir().listFiles().length);
    }

    @Test
    public void failedUploadKeepsZipForNextStart() throws Exception {
        CrashHandler handler = start();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("first"));
        int port = server.port();
        server.stop();
        // With the server stopped, HTTP requests go to a proxy at its closed port, so the upload
        // at the next start cannot reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        start();
        // The log was still zipped, but the zip stays for a later start since its upload failed.
        assertEquals(0, FileTool.getErrorLogDir().listFiles().length);
        assertEquals(1, FileTool.getErrorZipDir().listFiles().length);

        server = new StubServer().start();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));
        start();
        // Two uploads: the zip kept from the failed start and the one for the second crash.
        assertEquals(2, server.uploads.size());
        assertEquals(0, FileTool.getErrorZipDir().listFiles().length);
    }
}

package com.bravano.vvportal.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.lingala.zip4j.ZipFile;

/**
 * Fetching and unzipping the files of a download.
 */
public class DownloadTool {

    /** Told how far a fetch got; a fetch asks it whether to stop. */
    public interface DownloadListener {
        void onProgress(long done, long total);

        boolean isStopped();
    }

    public static void unzipFile(File zipFile, File destDir) throws IOException {
        new ZipFile(zipFile).extractAll(destDir.getAbsolutePath());
    }

    /**
     * Fetches url into dest through temp, which keeps what a stopped fetch got: the next fetch
     * asks only for the rest (Range) and starts over when the server sends the whole file.
     * Returns false when the listener stopped it; a failed fetch throws.
     */
    public static boolean downloadFile(String url, File dest, File temp, DownloadListener listener) throws IOException {
        long have = temp.exists() ? temp.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        if (have > 0) {
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("download failed: " + code + " " + url);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? have : 0;
            long length = conn.getContentLength();
            long total = length < 0 ? -1 : done + length;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp, append);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (listener != null && listener.isStopped()) {
                        return false;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        if (dest.exists()) {
            dest.delete();
        }
        if (!temp.renameTo(dest)) {
            throw new IOException("cannot move " + temp + " to " + dest);
        }
        return true;
    }
}

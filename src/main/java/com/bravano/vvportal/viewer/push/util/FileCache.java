package com.bravano.vvportal.viewer.push.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.logs.LogTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The viewer's files: rendered page images and the pages' search XML.
 */
public class FileCache {

    /**
     * Writes the page image as a JPEG (the key names the cache the image belongs to), first to a
     * temporary file so that a reader never sees half an image. False when bm is null or the
     * write fails.
     */
    public static boolean saveJpgFile(String path, Bitmap bm, String key) {
        if (bm == null) {
            return false;
        }
        File file = new File(path);
        File temp = new File(path + ".temp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            out = null;
            return temp.renameTo(file);
        } catch (IOException e) {
            LogTool.error(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The page's search XML to read, or null when the page has none yet. */
    public static InputStream decryptXml(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A local image decoded at the largest power-of-two reduction that keeps it at least reqW x
     * reqH (whole when a size is not above 0); null when it is missing or not an image.
     */
    public static Bitmap getLocalImage(String path, int reqW, int reqH) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sample = 1;
        if (reqW > 0 && reqH > 0) {
            while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

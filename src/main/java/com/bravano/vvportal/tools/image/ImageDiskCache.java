package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.tools.FileTool;

import java.io.File;

/**
 * The app's on-disk image cache: one JPEG file per key in FileTool's image cache folder. Reads and
 * writes block, so callers run them off the main thread where they can.
 */
public class ImageDiskCache {

    /** The bitmap stored under key, or null. */
    public Bitmap getImageSync(String key) {
        File file = new File(FileTool.getImgCacheDir(), key);
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        FileTool.saveBitmap(bitmap, new File(FileTool.getImgCacheDir(), key));
    }
}

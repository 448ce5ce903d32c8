package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.VVPMD5;

/**
 * Volley's image cache over the app's memory and disk caches, keyed by the md5 of Volley's key.
 * A disk hit is kept in memory as well; a new bitmap is written to disk in the background.
 */
public class ImageVolleyCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        String key = VVPMD5.md5(url);
        Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
        if (bitmap == null) {
            bitmap = MyApplication.instance.mDiskCache.getImageSync(key);
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, final Bitmap bitmap) {
        final String key = VVPMD5.md5(url);
        MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.instance.mDiskCache.putBitmap(key, bitmap);
            }
        });
    }
}

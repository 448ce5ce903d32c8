package com.bravano.vvportal.worker.task;

import android.graphics.Bitmap;

import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;

/**
 * Blurs a banner's cover in the background: execute with (radius, scale, bitmap); the callback
 * gets the blurred bitmap, or null when it could not be made.
 */
public class BlurBitmapTask extends AsyncTask<Object, Void, Bitmap> {

    public interface BlurBitmapTaskCallback {
        void onBlurFinish(int realPosition, String url, Bitmap blur);
    }

    private final int realPosition;
    private final String url;
    private final BlurBitmapTaskCallback callback;

    public BlurBitmapTask(int realPosition, String url, BlurBitmapTaskCallback callback) {
        this.realPosition = realPosition;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        int radius = (Integer) params[0];
        int scale = (Integer) params[1];
        Bitmap src = (Bitmap) params[2];
        if (src == null || src.isRecycled()) {
            return null;
        }
        return ImageTool.doBlur(src, radius, scale);
    }

    @Override
    protected void onPostExecute(Bitmap blur) {
        if (!isCancelled() && callback != null) {
            callback.onBlurFinish(realPosition, url, blur);
        }
    }
}

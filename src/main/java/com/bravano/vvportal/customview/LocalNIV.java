package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a bitmap the app already holds. NetworkImageView clears
 * its image on layout when it has no url, so the local bitmap is put back after each layout until
 * a url is set.
 */
public class LocalNIV extends NetworkImageView {
    private Bitmap localBitmap;

    public LocalNIV(Context context) {
        super(context);
    }

    public LocalNIV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalNIV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows bitmap instead of any url set before (whose load is cancelled). */
    public void setLocalImageBitmap(Bitmap bitmap) {
        if (getImageURL() != null) {
            super.setImageUrl(null, null);
        }
        localBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        localBitmap = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (localBitmap != null) {
            setImageBitmap(localBitmap);
        }
    }
}

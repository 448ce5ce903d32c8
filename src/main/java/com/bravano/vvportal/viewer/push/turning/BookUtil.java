package com.bravano.vvportal.viewer.push.turning;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class BookUtil {

    /** Frees a bitmap; null and already freed bitmaps are left alone. */
    public static void recyleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Takes the image out of the view and frees its bitmap. */
    public static void clearImageView(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            recyleBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }
}

package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;

/**
 * Image urls on the server and image loading into NetworkImageViews.
 * The server keeps images under http://api.portal.example/files/cover/ (stubs/server/README.md).
 */
public class ImageTool {
    private static final String COVER_URL = Const.HTTP + Const.BASE_URL + "files/cover/";

    /** An image name the server gives as a full url is used as it is; an empty one gives null. */
    private static String url(String path, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (name.startsWith(Const.HTTP) || name.startsWith(Const.HTTPS)) {
            return name;
        }
        return COVER_URL + path + name;
    }

    /** size: 1 phone, 2 pad, 3 large. */
    public static String getBookCoverUrl(String companyIdentifier, String identifier, String cover, int size) {
        return url(companyIdentifier + "/book/" + identifier + "/" + size + "/", cover);
    }

    public static String getSeriesCoverUrl(String companyIdentifier, String identifier, String cover) {
        return url(companyIdentifier + "/series/" + identifier + "/", cover);
    }

    /** A channel's banner image of a series: large or normal banner, landscape or portrait. */
    public static String getChannelCoverUrl(boolean bigBanner, boolean screenIsLand, String companyIdentifier,
                                            String channelIdentifier, String seriesIdentifier, String channelCover) {
        String kind = (bigBanner ? "big" : "normal") + (screenIsLand ? "_land" : "_port");
        return url(companyIdentifier + "/channel/" + channelIdentifier + "/" + seriesIdentifier + "/" + kind + "/", channelCover);
    }

    /**
     * Loads url through the app's ImageLoader; bookCover chooses the book cover placeholder
     * instead of the plain banner one while loading and on an error.
     */
    public static void setImageUrl(NetworkImageView niv, String url, boolean bookCover) {
        int placeholder = bookCover ? R.drawable.core_cover_default : R.drawable.core_banner_default;
        niv.setDefaultImageResId(placeholder);
        niv.setErrorImageResId(placeholder);
        niv.setImageUrl(url, MyApplication.instance.mImageLoader);
    }

    /**
     * A blurred copy of src: shrunk by scale, then box-blurred with radius (in pixels of the small
     * copy) in both directions. The result has the small size; views stretch it.
     */
    public static Bitmap doBlur(Bitmap src, int radius, int scale) {
        int w = Math.max(1, src.getWidth() / Math.max(1, scale));
        int h = Math.max(1, src.getHeight() / Math.max(1, scale));
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, true);
        boxBlur(tmp, pixels, w, h, radius, false);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /** One pass of a box blur along rows (horizontal) or columns, from in to out. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}

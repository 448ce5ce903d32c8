/*
 * Builds a device identifier and releases the bitmaps held in a map. getDeviceId prefers the Wi-Fi
 * MAC address, falls back to the Settings.Secure ANDROID_ID, and passes the first non-empty value
 * through MD5.crypt; recycleMaps hands each value of the map to BookUtil.recyleBitmap.
 */
package com.bravano.vvportal.viewer.push.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.bravano.vvportal.viewer.push.crypt.MD5;
import com.bravano.vvportal.viewer.push.turning.BookUtil;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewerUtil {

    public static String getDeviceId(Context context) throws NoSuchAlgorithmException {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String id = wifiInfo.getMacAddress();
        if (id == null || id.equals("")) {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // When both the MAC address and ANDROID_ID are null or empty, null is returned without
            // hashing, so callers must handle a null id.
            if (id == null || id.equals("")) {
                return null;
            }

            return MD5.crypt(id);
        }
        return MD5.crypt(id);
    }

    public static void recycleMaps(HashMap<Integer, Bitmap> bits) {

        // Entries are only visited, never removed, so the map still holds the recycled Bitmap
        // objects when this returns.
        Iterator<Map.Entry<Integer, Bitmap>> iter = bits.entrySet().iterator();

        while(iter.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = iter.next();

            BookUtil.recyleBitmap((Bitmap) entry.getValue());
        }
    }
}

/*
 * Measures the display and stores the results on MyApplication.instance, where the series header
 * and the dialog sizing helpers read them. initScreen runs initDeviceScreenSize, then
 * initPadCheck, then UITool.initChannelSize. Because those readers use windowShortPixels,
 * windowLongPixels and isPad, initScreen has to run before them. The remaining methods query
 * orientation and physical size on demand from the current Resources.
 */
package com.bravano.vvportal.tools;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;

public class DeviceInfoTool {
	public static void initScreen() {
		initDeviceScreenSize();
		initPadCheck();
		UITool.initChannelSize();
	}

	public static void initDeviceScreenSize() {
		DisplayMetrics dm = getDisplayMetrics();
		// Sides are stored as long and short rather than width and height, so the stored values do
		// not depend on the orientation at the time of the call.
		if(dm.widthPixels > dm.heightPixels) {
			MyApplication.instance.windowLongPixels = dm.widthPixels;
			MyApplication.instance.windowShortPixels = dm.heightPixels;
		} else {
			MyApplication.instance.windowLongPixels = dm.heightPixels;
			MyApplication.instance.windowShortPixels = dm.widthPixels;
		}
		MyApplication.instance.density = dm.density;
		MyApplication.instance.densityDpi = dm.densityDpi;
		MyApplication.instance.mXdpi = dm.xdpi;
		MyApplication.instance.mYdpi = dm.ydpi;
		// dp sizes divide pixels by density; e.g. a 1080 px short side at density 3.0 gives mXdp
		// 360.
		MyApplication.instance.mXdp = MyApplication.instance.windowShortPixels / MyApplication.instance.density;
		MyApplication.instance.mYdp = MyApplication.instance.windowLongPixels / MyApplication.instance.density;

		LogTool.i("width->" + MyApplication.instance.windowShortPixels);
		LogTool.i("height->" + MyApplication.instance.windowLongPixels);
		LogTool.i("density->" + MyApplication.instance.density);
		LogTool.i("dpi->" + MyApplication.instance.densityDpi);
		LogTool.i("Xdpi->"+MyApplication.instance.mXdpi);
		LogTool.i("Ydpi->"+MyApplication.instance.mYdpi);
		LogTool.i("Xdp->" + MyApplication.instance.mXdp);
		LogTool.i("Ydp->" + MyApplication.instance.mYdp);
	}

	public static void initPadCheck() {
		MyApplication.instance.isPad = MyApplication.instance.getResources().getBoolean(R.bool.isPad);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return MyApplication.instance.getResources().getDisplayMetrics();
	}

	public static boolean screenIsLand() {
		return (MyApplication.instance.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE);
	}
	
	public static boolean screenIsLandAndIsPad() {
		// True only when the resource flag marked a pad and the current configuration is
		// landscape.
		return MyApplication.instance.isPad && screenIsLand();
	}

	// diagonal size in inches
	public static double getScreenSize() {
		DisplayMetrics dm = getDisplayMetrics();
		// Each side in inches is its pixel count over its dots per inch, and the diagonal follows
		// by Pythagoras; e.g. sides of 3 and 4 inches give 5.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		return Math.sqrt(x + y);
	}


}

/*
 * Sizes and positions dialog windows for the app's pad and phone layouts. Each sizing method works
 * on the dialog's Window and mixes dimension resources for pads with the screen sides that
 * DeviceInfoTool stored on MyApplication.instance, so DeviceInfoTool.initScreen must have run
 * first. initDialogStyle is separate from the sizing methods and removes the title and the window
 * background.
 */
package com.bravano.vvportal.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;

public class DialogTool {
	public static void initDialogStyle(Dialog dialog,boolean touchOutSideCancel) {
		// Android accepts requestWindowFeature only before the dialog's content is set, so this
		// must be called before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(touchOutSideCancel);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public static void setViewerMenuDialogSize(Dialog dialog,Resources r) {
		float w;
		// Width is a fixed dimension on pads and the whole short side on phones; height is the
		// full side that is currently vertical, which is the short one in landscape.
		if(MyApplication.instance.isPad) {
			w = r.getDimension(R.dimen.viewer_menu_dialog_width);
		} else {
			w = MyApplication.instance.windowShortPixels;
		}
		float h;
		if(DeviceInfoTool.screenIsLand()) {
			h = MyApplication.instance.windowShortPixels;
		} else {
			h = MyApplication.instance.windowLongPixels;
		}
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.LEFT);
        dialogWindow.setLayout((int)w, (int)h);
	}

	public static void setViewerPadSearchDialogSize(Dialog dialog,Resources r) {
		if(!MyApplication.instance.isPad)
			return;
		// sw is the current screen width: the long side in landscape, the short side otherwise.
		int sw = DeviceInfoTool.screenIsLand() ? MyApplication.instance.windowLongPixels : MyApplication.instance.windowShortPixels;

		float w = r.getDimension(R.dimen.viewer_search_view_width);
		float h = r.getDimension(R.dimen.viewer_search_view_height);
		float topM = r.getDimension(R.dimen.viewer_header_bar_height);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// With left and top gravity, x puts the dialog's right edge the margin away from the
		// screen's right edge; e.g. sw 2048, w 600 and a margin of 40 give x 1408.
		lp.x = (int)(sw - w - r.getDimension(R.dimen.viewer_search_right_margin));
		lp.y = (int)topM;
		lp.width = (int)w;
		lp.height = (int)h;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		dialogWindow.setAttributes(lp);
	}
	
	public static void setLoginDialogSize(Dialog dialog,Resources r,int type) {
		// 900 by 800 px stays in effect on pads when type matches none of the three cases; on
		// phones it is replaced by the full screen sides.
		float w = 900;
		float h = 800;
		Window dialogWindow = dialog.getWindow();
		if(MyApplication.instance.isPad) {
			switch(type) {
			case Const.DIALOG_TYPE_LOGIN:
				h = r.getDimension(R.dimen.login_dialog_height);
				w = r.getDimension(R.dimen.login_dialog_width);
				break;
			case Const.DIALOG_TYPE_MOD_PASSWORD://修改密码弹出框
				h = r.getDimension(R.dimen.mod_password_dialog_height);
				w = r.getDimension(R.dimen.mod_password_dialog_width);
				break;
			case Const.DIALOG_TYPE_PAY:
				h = r.getDimension(R.dimen.pay_dialog_height);
				w = r.getDimension(R.dimen.pay_dialog_width);
				break;
			}

		} else {
			w = MyApplication.instance.windowShortPixels;
			h = MyApplication.instance.windowLongPixels;
		}
        dialogWindow.setLayout((int)w, (int)h);
	}
	
	public static void setPayDialogSize(Dialog dialog,Resources r,int type) {
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout((int)r.getDimension(R.dimen.pay_dialog_width), 
        		(int)r.getDimension(R.dimen.pay_dialog_height));
	}

	public static void setShareDialogSize(Dialog dialog,Resources r) {
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout((int)r.getDimension(R.dimen.share_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public static void setAlertDialogSize(Dialog dialog, Resources r) {
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setLayout((int)r.getDimension(R.dimen.alert_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public static void setBottomDialogSize(Dialog dialog, Resources r) {
		Window dialogWindow = dialog.getWindow();
		// Phones span the whole short side and pads use a fixed width dimension, while the height
		// wraps the content.
		int w = MyApplication.instance.windowShortPixels;
		if(MyApplication.instance.isPad) {
			w = (int)r.getDimension(R.dimen.bottom_dialog_width);
		}
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}

/*
 * Shows a long toast and cancels it after ms milliseconds through a Handler on the calling
 * thread's looper. This can make the toast shorter than LENGTH_LONG but not longer. Because new
 * Handler() needs a looper, the method must be called from a looper thread such as the main
 * thread.
 */
package com.qh.zhaiguanjia.ui.main.xiangqing;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

/**
 * 可指定显示时长的Toast
 */
public class CustomToast {

	public static void showToast(Activity activity, String text, int ms) {
		final Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, ms);
	}
}

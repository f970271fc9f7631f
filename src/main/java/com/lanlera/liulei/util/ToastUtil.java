/*
 * Shows short toasts through one static Toast, cancelling the previous toast first, so messages
 * never queue up.
 */
package com.lanlera.liulei.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示，新提示替换正在显示的提示
 */
public class ToastUtil {
	private static Toast toast;

	public static void show(Context context, String text) {
		if (toast != null) {
			toast.cancel();
		}
		// The application context keeps the stored toast from holding on to an activity.
		toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
}

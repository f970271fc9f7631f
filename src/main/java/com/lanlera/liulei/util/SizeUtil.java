/*
 * Converts between dp and px using the display density, rounding to the nearest whole number by
 * adding 0.5 before truncation.
 */
package com.lanlera.liulei.util;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public class SizeUtil {

	public static int dp2px(Context context, float dp) {
		// For example, 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

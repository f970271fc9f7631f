/*
 * Logging and toast helpers that share one log tag; logError writes the exception text and stack
 * trace at error level, and toast resolves a string resource before showing it.
 */
package com.sun.ota.utils;

import android.content.Context;
import android.util.Log;

import com.lanlera.liulei.util.ToastUtil;

public class OTAUtils {

    private static final String TAG = "SunOTA";

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }

    public static void toast(int resId, Context context) {
        ToastUtil.show(context, context.getString(resId));
    }
}

/*
 * Thin wrappers for long values in the default SharedPreferences, looked up from the given Context
 * on each call; writes use apply and finish in the background.
 */
package com.sun.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 默认 SharedPreferences 的读写
 */
public class PreferencesUtils {

    /** 未保存时为 -1 */
    public static long getLong(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
}

/*
 * Typed getters and setters over the default SharedPreferences, each key paired with the default
 * returned when nothing is saved. Writes use apply, so the change is visible in memory at once and
 * reaches disk in the background. The update-check interval is stored as an index into a table of
 * millisecond periods. Saving a new index cancels the check alarms through MyTool and, unless the
 * new period is zero, registers them again. The planned-release day becomes display text only when
 * it is zero or more.
 */
package com.sun.ota.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.R;

/**
 * 应用设置，保存在默认的 SharedPreferences 中。
 */
public class AppConfig {

    /**
     * One hour in milliseconds, the unit of the interval table.
     */
    private static final long HOUR = 3600000L;
    // 检查间隔（毫秒），下标即 interval_values / interval_entries 的位置：关闭、每小时、每6小时、每12小时、每天、每周
    private static final long[] INTERVAL_TIMES = {0, HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR, 7 * 24 * HOUR};
    /**
     * Index 4 in INTERVAL_TIMES, a daily check, used until the user picks an interval.
     */
    private static final int DEFAULT_INTERVAL_INDEX = 4;
    /**
     * Download thread count returned before the user has chosen one.
     */
    private static final int DEFAULT_THREAD_COUNT = 3;

    /**
     * Preference keys; renaming one leaves values already saved under the old string unread.
     */
    private static final String AUTO_DOWNLOAD = "auto_download";
    private static final String AUTO_INSTALL = "auto_install";
    private static final String SHOW_NOF_PRO = "show_nof_pro";
    private static final String NOF_SOUND = "nof_sound";
    private static final String AUTO_LOGIN = "auto_login";
    private static final String OFFICIAL_UPGRADE = "open_official_upgrade";
    private static final String SMART_SET_SZIP = "smart_set_szip";
    private static final String SHOW_GUIDE = "show_guide";
    private static final String SHOW_DOWNLOAD_BTN_GUIDE = "show_download_rom_btn_guide";
    private static final String OPEN_ABOUT_MENU = "open_about_menu";
    private static final String THREAD_COUNT = "download_thread_count";
    private static final String CUSTOMIZE_IMEI = "customize_imei";
    private static final String UPLOAD_PHONE_INFO_TIME = "upload_phone_info_time";
    private static final String ROM_UPDATE_PLAN_DAY = "rom_update_plan_day";
    private static final String UPDATE_INTERVAL = "update_interval";

    /**
     * Looked up from the given Context on every call rather than cached, so any Context of the app
     * can be passed.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean getBoolean(String key, boolean def, Context context) {
        return prefs(context).getBoolean(key, def);
    }

    private static void putBoolean(String key, boolean value, Context context) {
        // apply returns at once and reports no write failure.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getIsOpenAutoDownload(Context context) {
        return getBoolean(AUTO_DOWNLOAD, false, context);
    }

    public static void persistAutoDownload(boolean value, Context context) {
        putBoolean(AUTO_DOWNLOAD, value, context);
    }

    public static boolean getIsOpenAutoInstall(Context context) {
        return getBoolean(AUTO_INSTALL, false, context);
    }

    public static void persistAutoInstall(boolean value, Context context) {
        putBoolean(AUTO_INSTALL, value, context);
    }

    public static boolean getIsShowNofPro(Context context) {
        return getBoolean(SHOW_NOF_PRO, true, context);
    }

    public static void persistShowNofPro(boolean value, Context context) {
        putBoolean(SHOW_NOF_PRO, value, context);
    }

    public static boolean getIsNofSound(Context context) {
        return getBoolean(NOF_SOUND, true, context);
    }

    public static void persistNofSound(boolean value, Context context) {
        putBoolean(NOF_SOUND, value, context);
    }

    public static boolean getIsAutoLogin(Context context) {
        return getBoolean(AUTO_LOGIN, true, context);
    }

    public static void persAutoLogin(boolean value, Context context) {
        putBoolean(AUTO_LOGIN, value, context);
    }

    public static boolean getIsOpenOfficialUpgrade(Context context) {
        return getBoolean(OFFICIAL_UPGRADE, false, context);
    }

    public static void persistIsOpenOfficialUpgrade(boolean value, Context context) {
        putBoolean(OFFICIAL_UPGRADE, value, context);
    }

    public static boolean getIsSmartSetSzip(Context context) {
        return getBoolean(SMART_SET_SZIP, true, context);
    }

    public static void persSmartSetSzip(boolean value, Context context) {
        putBoolean(SMART_SET_SZIP, value, context);
    }

    // true = 引导已显示过
    public static boolean getIsShowGuide(Context context) {
        return getBoolean(SHOW_GUIDE, false, context);
    }

    public static void persistIsShowGuide(boolean value, Context context) {
        putBoolean(SHOW_GUIDE, value, context);
    }

    public static boolean getIsShowDownloadRomBtnGuide(Context context) {
        return getBoolean(SHOW_DOWNLOAD_BTN_GUIDE, false, context);
    }

    public static void persistIsShowDownloadRomBtnGuide(boolean value, Context context) {
        putBoolean(SHOW_DOWNLOAD_BTN_GUIDE, value, context);
    }

    public static boolean getIsOpenAboutMenu(Context context) {
        return getBoolean(OPEN_ABOUT_MENU, false, context);
    }

    public static void persistIsOpenAboutMenu(boolean value, Context context) {
        putBoolean(OPEN_ABOUT_MENU, value, context);
    }

    public static int getDownloadThreadCount(Context context) {
        return prefs(context).getInt(THREAD_COUNT, DEFAULT_THREAD_COUNT);
    }

    public static void persistDownloadThreadCount(int value, Context context) {
        putInt(THREAD_COUNT, value, context);
    }

    public static String getCustomizeIMEI(Context context) {
        // Returns null when no custom value has been saved.
        return prefs(context).getString(CUSTOMIZE_IMEI, null);
    }

    public static void persistCustomizeIMEI(String value, Context context) {
        // Storing null through putString removes the key, so the getter returns null again.
        prefs(context).edit().putString(CUSTOMIZE_IMEI, value).apply();
    }

    public static long getUploadPhoneInfoTime(Context context) {
        // 0 means no upload time has been recorded.
        return prefs(context).getLong(UPLOAD_PHONE_INFO_TIME, 0L);
    }

    public static void persistUploadPhoneInfoTime(long value, Context context) {
        prefs(context).edit().putLong(UPLOAD_PHONE_INFO_TIME, value).apply();
    }

    // 距开发者计划发布新版本的天数，-1 表示没有计划
    public static int getRomUpdatePlanDay(Context context) {
        return prefs(context).getInt(ROM_UPDATE_PLAN_DAY, -1);
    }

    public static void persistRomUpdatePlanDay(int value, Context context) {
        putInt(ROM_UPDATE_PLAN_DAY, value, context);
    }

    // 计划发布的提示文字，没有计划（或已过期）时为 null
    public static String getRomUpdatePlanDayTip(Context context) {
        // Any negative count, including the -1 default, gives null. 0 picks the today string, and
        // a positive count fills the later string's placeholder; for example, 3 is formatted into
        // it as 3.
        int days = getRomUpdatePlanDay(context);
        if (days < 0) {
            return null;
        }
        return days == 0 ? context.getString(R.string.rom_plan_day_today)
                : context.getString(R.string.rom_plan_day_later, days);
    }

    public static int getUpdateIntervalIndex(Context context) {
        return prefs(context).getInt(UPDATE_INTERVAL, DEFAULT_INTERVAL_INDEX);
    }

    // 保存后立即按新间隔重新设置定时检查
    public static void persistUpdateIntervalIndex(int index, Context context) {
        // Saved first because getUpdateIntervalTime reads the index back from preferences.
        putInt(UPDATE_INTERVAL, index, context);
        // Alarms are cancelled in every case so the old period stops firing; index 0 maps to 0 ms
        // and leaves no alarm, which turns checks off.
        MyTool.cancelAlarms(context);
        long time = getUpdateIntervalTime(context);
        if (time > 0) {
            MyTool.addAlarms(context, time);
        }
    }

    public static long getUpdateIntervalTime(Context context) {
        // The stored index must lie in 0..5, the table's range; for example, index 2 gives 6 *
        // 3600000 = 21600000 ms.
        return INTERVAL_TIMES[getUpdateIntervalIndex(context)];
    }
}

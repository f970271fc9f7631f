/*
 * Decides whether one version string is newer than another. checkServerVersion reads the
 * delimiter, segment position and optional date format from OTAConfig and cuts the same segment
 * out of both strings. It then compares the two segments as dates when a format is set, or as
 * dotted numbers otherwise.
 */
package com.sun.ota.configs;

import android.content.Context;

import com.sun.ota.utils.OTAUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * 版本比较
 */
public class OTAVersion {

    /**
     * 点分数字版本比较，如 1.10 比 1.9 新；非数字字符忽略，缺少的段按 0。
     *
     * @return newVersion 比 oldVersion 新时为 true
     */
    public static boolean compareVersionTwo(String newVersion, String oldVersion) {
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        // Walks the longer of the two part lists; 1.10 against 1.9 compares 1 with 1, then 10 with
        // 9, and returns true. Equal versions such as 1.0 and 1 fall through to false.
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            long n = partValue(newParts, i);
            long o = partValue(oldParts, i);
            if (n != o) {
                return n > o;
            }
        }
        return false;
    }

    private static long partValue(String[] parts, int i) {
        // Strips non-digits, so "2b" counts as 2, and a missing or all-letter part counts as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * 按 ota_conf 的分隔符和位置取出版本中的比较部分，有日期格式时按日期比较，否则按数字比较。
     *
     * @return 服务器版本比本机新时为 true
     */
    public static boolean checkServerVersion(String serverVer, String localVer, Context context) {
        OTAConfig config = OTAConfig.getInstance(context);
        String server = versionPart(serverVer, config);
        String local = versionPart(localVer, config);
        SimpleDateFormat format = config.getFormat();
        if (format == null) {
            return compareVersionTwo(server, local);
        }
        try {
            // Strictly after, so equal dates are not newer; text the format cannot parse is logged
            // and treated as not newer.
            return format.parse(server).after(format.parse(local));
        } catch (ParseException e) {
            OTAUtils.logError(e);
            return false;
        }
    }

    private static String versionPart(String version, OTAConfig config) {
        String delimiter = config.getDelimiter();
        int position = config.getPosition();
        // An empty delimiter or a negative position uses the whole string, and so does a position
        // past the last segment. The delimiter is quoted so a dot or other regex character matches
        // literally.
        if (delimiter.isEmpty() || position < 0) {
            return version;
        }
        String[] parts = version.split(Pattern.quote(delimiter));
        return position < parts.length ? parts[position] : version;
    }
}

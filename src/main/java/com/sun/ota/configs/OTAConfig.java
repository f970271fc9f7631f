/*
 * Reads a key/value configuration file from the app's assets into one shared Properties instance
 * and exposes typed getters for its OTA settings. Callers first obtain the instance through
 * getInstance with a Context, which loads the file once; every getter afterwards reads only the
 * in-memory properties. The OTA host URL is resolved once and then cached in the instance.
 */
package com.sun.ota.configs;

import android.content.Context;

import com.sun.ota.utils.OTAUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

public class OTAConfig extends Properties {

    private static final String DEBUG_LINKS = "sun_debug_mlinks";
    private static final String DEVICE_NAME = "device_name";
    private static final String FILENAME = "ota_conf";
    private static final String IS_DEBUG = "sun_debug_mode";
    private static final String OTA_HOST = "sun_ota_host";
    private static final String OTA_ODM_INFO = "ro_sun_ota_odm";
    private static final String RELEASE_TYPE = "release_type";
    private static final String ROM_DEVELOPER = "rom_developer";
    private static final String ROM_INT_VERSION = "rom_int_version";
    private static final String ROM_SERIES = "rom_series";
    private static final String ROM_VERSION = "rom_version";
    private static final String VERSION_DELIMITER = "version_delimiter";
    private static final String VERSION_FORMAT = "version_format";
    private static final String VERSION_POSITION = "version_position";
    private static final long serialVersionUID = 2045355483044278876L;
    /**
     * Shared instance, created lazily by getInstance and reused for the rest of the process.
     */
    protected static OTAConfig mInstance;
    /**
     * Cached host URL: set either by setUrl or by the first getOtaHost call, and returned
     * unchanged from then on.
     */
    protected String url;

    private OTAConfig() {
    }

    public static OTAConfig getInstance(Context context) {
        if (mInstance == null) {
            // The instance is assigned before loading, so if the asset cannot be opened or read,
            // the error is only logged and later calls get this same instance with no properties,
            // with no retry.
            mInstance = new OTAConfig();
            try {
                InputStream is = context.getAssets().open(FILENAME);
                mInstance.load(is);
                is.close();
            } catch (IOException ex) {
                OTAUtils.logError(ex);
            }
        }
        return mInstance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Only the first call with a null url evaluates the property. A missing property caches "",
     * which is non-null, so the property is not consulted again unless setUrl replaces the value.
     */
    public String getOtaHost() {
        if (url != null) {
            return url;
        } else {
            // Known host ids map to built-in server URLs; anything else is used as the URL itself
            if ("453703d77ab0a8d09180fc89f8202667".equals(getProperty(OTA_HOST, ""))) {
                url = "http://ota-primary.example/sun-ota-web/";
            } else {
                if ("78cfafe59f874c83691df70334b73583".equals(getProperty(OTA_HOST, ""))) {
                    url = "http://203.0.113.10:8080/sun-ota-web/";
                } else {
                    url = getProperty(OTA_HOST, "");
                }
            }
            return url;
        }
    }

    public String getDelimiter() {
        return this.getProperty(OTAConfig.VERSION_DELIMITER, "");
    }

    public String getReleaseType() {
        return this.getProperty(OTAConfig.RELEASE_TYPE, "Stable");
    }

    public String getVersionSource() {
        return this.getProperty(OTAConfig.ROM_VERSION, this.getProperty(OTAConfig.ROM_VERSION, ""));
    }

    public String getIsDebug() {
        return this.getProperty(OTAConfig.IS_DEBUG, "");
    }

    public String getDebugLinks() {
        return this.getProperty(OTAConfig.DEBUG_LINKS, "");
    }

    /**
     * Parses the version position as an int, falling back to -1. getProperty without a default
     * yields null when the key is absent, and parseInt(null) throws NumberFormatException, so both
     * a missing key and text like "x" give -1, while "2" gives 2.
     */
    public int getPosition() {
        final String formatPos;
        int pos = -1;
        formatPos = this.getProperty(OTAConfig.VERSION_POSITION);
        try {
            pos = Integer.parseInt(formatPos);
        } catch (NumberFormatException ignore) {
        }
        return pos;
    }

    public String getDeviceModel() {
        return this.getProperty(OTAConfig.DEVICE_NAME, "");
    }

    public String getRomVersion() {
        return this.getProperty(OTAConfig.ROM_VERSION, "");
    }

    public String getRomSeries() {
        return this.getProperty(OTAConfig.ROM_SERIES, "");
    }

    public String getRomDeveloper() {
        return this.getProperty(OTAConfig.ROM_DEVELOPER, "");
    }

    public String getOtaOdmInfo() {
        return this.getProperty(OTAConfig.OTA_ODM_INFO, "");
    }

    public String getRomIntVersion() {
        return this.getProperty(OTAConfig.ROM_INT_VERSION, "");
    }

    /**
     * Returns null when the pattern is empty or invalid, so callers must check the result before
     * using it. Locale.US keeps month and day names the same regardless of the device language.
     */
    public SimpleDateFormat getFormat() {
        SimpleDateFormat sdf = null;
        final String pattern = this.getProperty(OTAConfig.VERSION_FORMAT, "");
        if (!pattern.isEmpty()) {
            try {
                sdf = new SimpleDateFormat(pattern, Locale.US);
            } catch (IllegalArgumentException | NullPointerException e) {
                OTAUtils.logError(e);
            }
        }
        return sdf;
    }
}

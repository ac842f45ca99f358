package com.quatelix.ota.common;

import android.os.SystemProperties;

/**
 * Reads system properties (ro.fota.*, ro.redstone.*, rs.mode.debug) through the hidden
 * android.os.SystemProperties; an unset property gives the default.
 */
public class SystemPropertiesUtil {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}

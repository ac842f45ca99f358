package com.quatelix.ota.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values of the SDK (check times, server cycles, download type) in the private
 * preferences file "rs_ota_pref". Writes use commit(), like RsUserData.
 */
public class PreferenceUtil {
    private static final String PREF_NAME = "rs_ota_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is not stored.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }
}

package com.talribex.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Device id of this install: 18 random bytes as 24 Base64 characters, made on first use and kept
 * in the private preferences file "udid", so the same id is returned until app data is cleared.
 */
public class Udid {
    private static final String PREF_NAME = "udid";
    private static final String KEY_UDID = "UTDID";
    private static final int UDID_LENGTH = 24;

    private static String sUdid = null;

    public static synchronized String getUdid(Context context) {
        if (isValidUDID(sUdid)) {
            return sUdid;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        if (!isValidUDID(udid)) {
            byte[] bytes = new byte[18];
            new SecureRandom().nextBytes(bytes);
            udid = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        sUdid = udid;
        return udid;
    }

    /**
     * Valid means exactly 24 characters of the Base64 alphabet.
     */
    public static boolean isValidUDID(String udid) {
        if (udid == null || udid.length() != UDID_LENGTH) {
            return false;
        }
        for (int i = 0; i < udid.length(); i++) {
            char c = udid.charAt(i);
            boolean base64 = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '+' || c == '/';
            if (!base64) {
                return false;
            }
        }
        return true;
    }
}

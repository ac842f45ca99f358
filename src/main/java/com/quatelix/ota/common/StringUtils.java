package com.quatelix.ota.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String helpers of the SDK. encodeString/decodeString are UTF-8 URL encoding, so plain ASCII
 * letters and digits pass unchanged; a null value gives an empty string.
 */
public class StringUtils {
    private static final String TAG = "RsStringUtils";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String encodeString(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, e.getMessage());
            return str;
        }
    }

    public static String decodeString(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.e(TAG, e.getMessage());
            return str;
        }
    }

    /**
     * The UTF-8 bytes of the string as a stream.
     */
    public static InputStream strConvertInputStream(String str) {
        return new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in for the vendor P2P-CDN SDK (com.edge.pcdn), which is not available to this build.
package com.edge.pcdn;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the three static calls the OTA SDK makes. There is no local P2P proxy, so PCDNAddress
 * hands the URL back unchanged and downloads go straight to the server.
 */
public class PcdnManager {
    public static final int SUCCESS = 0;
    public static final int NOT_STARTED = -1;

    private static final Set<String> started = new HashSet<String>();

    /**
     * Marks the service of this type as started and returns SUCCESS.
     */
    public static synchronized int start(Context context, String type, String token,
            String arg3, String arg4, String arg5) {
        started.add(type);
        return SUCCESS;
    }

    /**
     * Returns SUCCESS if the service of this type was started, else NOT_STARTED.
     */
    public static synchronized int stop(String type) {
        return started.remove(type) ? SUCCESS : NOT_STARTED;
    }

    public static String PCDNAddress(String type, String url) {
        return url;
    }
}

/*
 * Answers the configuration callback from RsUserData, RsConfiguration, RsResourceManager and
 * read-only system properties. Each server URL comes first from a system property. If that
 * property is unset, the URL is one of four configured URLs, picked by the HTTPS and test flags.
 * The check interval converts a stored cycle into minutes. The download path and the battery,
 * memory and free-space checks are passed through to RsResourceManager.
 */
package com.quatelix.ota.callback;

import android.text.TextUtils;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.SystemPropertiesUtil;
import com.quatelix.ota.custmor.base.RsResourceManager;
import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsUserData;

public class RsConfigListener implements IConfigCallback {

    /**
     * Default handed to the property lookup; a result that is empty or equal to it is treated as
     * unset, so the configured URLs are used.
     */
    private static String UNKOWN = "unkown";
    private final String tag = "RsConfigListener";

    @Override
    public int getCheckInterval() {
        int autoCheckCycle = RsUserData.getInstance().getAutoCycle();
        String strTime;
        int interval;
        // A negative cycle counts hours and a positive one counts days: -6 gives 6 hours, returned
        // as 360 minutes; 2 gives 48 hours, returned as 2880 minutes; 0 returns 0.
        if (autoCheckCycle < 0) {
            interval = Math.abs(autoCheckCycle);
            strTime = "hour";
        } else {
            interval = autoCheckCycle * 24;
            strTime = "day(s)";
        }
        Logger.d(tag, "autoCheckCycle: " + autoCheckCycle + strTime);

        return interval * 60;
    }

    @Override
    public String getOTAReportServerUrl() {
        //First
        String sprop = SystemPropertiesUtil.get("ro.fota.posturl", UNKOWN);
        if (!TextUtils.isEmpty(sprop) && !sprop.equals(UNKOWN)) return sprop;

        //Second
        boolean httpsMode = RsConfiguration.getInstance().is_Https();
        boolean testMode = RsConfiguration.getInstance().is_Test();
        // HTTPS and test both true picks the test HTTPS report URL; both false picks the plain
        // report URL.
        return httpsMode ? (testMode ? RsConfiguration.getInstance().getTestHttpsReportUrl() :
                RsConfiguration.getInstance().getHttpsReportUrl()) :
                (testMode ? RsConfiguration.getInstance().getTestReportUrl() :
                        RsConfiguration.getInstance().getReportUrl());
    }

    @Override
    public String getOTAServerUrl() {
        //First
        String sprop = SystemPropertiesUtil.get("ro.fota.pullurl", UNKOWN);
        // Same two-step lookup as the report URL, using ro.fota.pullurl and the check URLs
        // instead.
        if (!TextUtils.isEmpty(sprop) && !sprop.equals(UNKOWN)) return sprop;

        //Second
        boolean httpsMode = RsConfiguration.getInstance().is_Https();
        boolean testMode = RsConfiguration.getInstance().is_Test();
        return httpsMode ? (testMode ? RsConfiguration.getInstance().getTestHttpsCheckUrl() :
                RsConfiguration.getInstance().getHttpsCheckUrl()) :
                (testMode ? RsConfiguration.getInstance().getTestCheckUrl() :
                        RsConfiguration.getInstance().getCheckUrl());
    }

    @Override
    public String getUPDownloadPath() {
        // Auto-adapter mode takes the resource manager's auto download path; otherwise its fixed
        // storage path is used.
        return RsConfiguration.getInstance().isAutoAdapterMode() ?
                RsResourceManager.getInstance().getAutoUPDownloadPath() :
                RsResourceManager.getInstance().getUPStoragePath();
    }

    @Override
    public boolean isAutoDownloadUPOnlyWifi() {

        // The stored auto-download flag is returned as is; no network check is made here.
        boolean isAutoDownloadInWifi = RsUserData.getInstance().getAutoDownload();
        Logger.d(tag, "isAutoDownloadInWifi: " + isAutoDownloadInWifi);
        return isAutoDownloadInWifi;
    }

    @Override
    public boolean isDevBatteryAvailable() {
        return RsResourceManager.getInstance().checkBattery();
    }

    @Override
    public boolean isDevMemoryAvailable() {
        return RsResourceManager.getInstance().checkFreeMemorySize();
    }

    @Override
    public boolean isUPDownloadPathStorageAvailable() {
        return RsResourceManager.getInstance().checkFreeSpace();
    }
}

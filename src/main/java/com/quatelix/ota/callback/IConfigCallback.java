/*
 * Configuration queries used by the update client: the check interval in minutes, report and check
 * server URLs, the download path, and battery, memory and storage readiness.
 */
package com.quatelix.ota.callback;

public interface IConfigCallback {
    //返回单位为分钟
    int getCheckInterval();

    String getOTAReportServerUrl();

    String getOTAServerUrl();

    String getUPDownloadPath();

    boolean isAutoDownloadUPOnlyWifi();

    boolean isDevBatteryAvailable();

    boolean isDevMemoryAvailable();

    boolean isUPDownloadPathStorageAvailable();
}

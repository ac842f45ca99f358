/*
 * Answers the update module's configuration questions by delegating to an optional
 * IConfigCallback, and falls back to fixed defaults when none is set: 480 for the client check
 * interval, null for the query URL, report URL and download path, and true for the Wi-Fi-only and
 * three availability checks. Two server-supplied check intervals are stored separately in
 * preferences through PreferenceUtil, so they outlive this object. Reads and writes of those
 * intervals are skipped when no Context is given. Each getter consults whichever callback is
 * current at the moment of the call, so setConfigStrategy may be called at any time.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.common.PreferenceUtil;

/***
 * 为外部项目更新模块调用提供接口
 *
 */
public class UpdateConfig {
    public final static String TAG = "RsUpdateConfig";
    /**
     * Preference keys for the two server intervals; the last and next values are stored
     * independently and never overwrite each other.
     */
    private static final String PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER = "server_last_check_cycle";
    private static final String PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER = "server_next_check_cycle";

    /**
     * 定时检测时间间隔
     */
    private static int TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT = 8 * 60;
    /**
     * Shared, mutable default for both server intervals. It is returned when no Context is given
     * or nothing has been stored yet, so changing it affects every instance.
     */
    public static int TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER = 0;

    private IConfigCallback configCallback = null;

    /**
     * 获取客户端定时检查时间间隔
     */
    public int getCheckIntervalFromClient() {
        // The callback's value wins whenever a callback is set, even if it returns zero; 480 is
        // used only when there is no callback.
        return configCallback != null ? configCallback.getCheckInterval() : TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT;
    }

    public int getLastCheckIntervalFromServer(Context context) {
        if (context != null) {
            return PreferenceUtil.getInt(context, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }
        return TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
    }

    public void setLastCheckIntervalFromServer(Context context, int value) {
        if (context != null) {
            PreferenceUtil.putInt(context, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, value);
        }
    }

    public int getNextCheckIntervalFromServer(Context context) {
        if (context != null) {
            return PreferenceUtil.getInt(context, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }
        return TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
    }

    public void setNextCheckIntervalFromServer(Context context, int value) {
        if (context != null) {
            PreferenceUtil.putInt(context, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, value);
        }
    }

    public void setConfigStrategy(IConfigCallback configStrategy) {
        this.configCallback = configStrategy;
    }

    /**
     * 查询自动更新的服务器地址
     *
     * @return 查询自动升级的服务器地址
     */
    public String getQueryServerUrl() {
        return configCallback == null ? null : configCallback.getOTAServerUrl();
    }

    /**
     * 上报服务器地址
     *
     * @return 上报服务器地址
     */
    public String getReportServerUrl() {
        return configCallback == null ? null : configCallback.getOTAReportServerUrl();
    }


    /**
     * 是否仅在WiFi下自动下载升级包
     *
     * @return 未设置回调时返回 true
     */
    public boolean isAutoDownloadUPOnlyWifi() {
        return configCallback == null ? true : configCallback.isAutoDownloadUPOnlyWifi();
    }

    /**
     * 是否电池量完好可以升级
     *
     * @return false 表示不可升级，true 表示可以升级
     */
    public boolean isDevBatteryAvailable() {
        return configCallback == null ? true : configCallback.isDevBatteryAvailable();
    }

    /**
     * 是否内存空间完好可以升级
     *
     * @return false 表示不可升级，true 表示可以升级
     */
    public boolean isDevMemoryAvailable() {
        return configCallback == null ? true : configCallback.isDevMemoryAvailable();
    }

    /**
     * 是否文件存储完好可以升级
     *
     * @return false 表示不可升级，true 表示可以升级
     */
    public boolean isUPDownloadPathStorageAvailable() {
        return configCallback == null ? true : configCallback.isUPDownloadPathStorageAvailable();
    }

    /**
     * 下载升级包保存路径
     *
     * @return 下载升级包保存路径
     */
    public String getUPDownloadPath() {
        return configCallback == null ? null : configCallback.getUPDownloadPath();
    }
}

/*
 * Keeps the OTA client's per-user state, such as update result, last error, UI stage, install
 * progress and report identifiers, in the private "user_data" shared preferences. Each accessor
 * fetches the preferences again through RsOtaManager's context, so that context must be available
 * before any call. Every setter writes with commit, which finishes the write before returning, and
 * the boolean setters return its success. Getters supply defaults for missing keys, some of them
 * taken from RsConfiguration.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.content.SharedPreferences;

public class RsUserData {

    private static final String USER_DATA_SP_NAME = "user_data";

    /**
     * Looked up on every call rather than cached, so it always uses the context RsOtaManager holds
     * at that moment.
     */
    private SharedPreferences prefs() {
        return RsOtaManager.getInstance().getContext().getSharedPreferences(USER_DATA_SP_NAME,
            Context.MODE_PRIVATE);
    }

    public void clear() {
        if (prefs() != null) {
            // Removes every key in one commit; afterwards getFirstRunning returns true again and
            // getAutoDownload and getAutoCycle return the RsConfiguration values.
            prefs().edit().clear().commit();
        }
    }

    private static RsUserData INSTANCE = null;
    /**
     * Creates the instance on first call; it holds no fields of its own, since all state lives in
     * the preferences.
     */
    public static RsUserData getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new RsUserData();
        }
        return INSTANCE;
    }

    final private static String UPDATE_RESULT = "update_result";
    public void setUpdateResult(int result) {
        prefs().edit().putInt(UPDATE_RESULT, result).commit();
    }
    public int getUpdateResult() {
        return prefs().getInt(UPDATE_RESULT, 0);
    }

    final private static String NEEDREBOOT = "need_reboot";
    public void setNeedReboot(boolean needreboot) {
        prefs().edit().putBoolean(NEEDREBOOT, needreboot).commit();
    }
    public boolean getNeedReboot() {
        return prefs().getBoolean(NEEDREBOOT, false);
    }

    final private static String LAST_ERROR = "last_error";
    /**
     * CheckTask writes 0 on success, 905 when no network is available and -1 on other failures;
     * checkImmediately resets it to 0 when a callback is set.
     */
    public void setLastError(int last_error) {
        prefs().edit().putInt(LAST_ERROR, last_error).commit();
    }
    public int getLastError() {
        return prefs().getInt(LAST_ERROR, 0);
    }

    private static final String AUTO_DOWNLOAD = "auto_download";
    public boolean setAutoDownload(boolean ad) {
        return prefs().edit().putBoolean(AUTO_DOWNLOAD, ad).commit();
    }
    public boolean getAutoDownload() {
        // The RsConfiguration default applies only while the key is missing, so a stored value
        // overrides the configuration until clear.
        return prefs().getBoolean(AUTO_DOWNLOAD,
                                  RsConfiguration.getInstance().isAutoDownload());
    }

    private static final String AUTO_CYCLE = "auto_cycle";
    public boolean setAutoCycle(int ac) {
        return prefs().edit().putInt(AUTO_CYCLE, ac).commit();
    }
    public int getAutoCycle() {
        return prefs().getInt(AUTO_CYCLE,
                              RsConfiguration.getInstance().getAutoCheckCycle());
    }

    private static final String UI_STAGE = "flow_stage";
    public void setUIStage(int stage) {
        prefs().edit().putInt(UI_STAGE, stage).commit();
    }
    /**
     * Persisted under the "flow_stage" key; a missing key reads as RS_UI_STAGE_IDLE.
     */
    public int getUIStage() {
        return prefs().getInt(UI_STAGE, RsUiStage.RS_UI_STAGE_IDLE);
    }

    private static final String TIMER_RUNNING = "timer_running";
    public boolean setProgressTimerRunning(boolean running) {
        // Goes through getInstance() rather than this; both reach the same preferences because
        // prefs() depends only on RsOtaManager's context.
        return getInstance().prefs().edit().putBoolean(TIMER_RUNNING, running).commit();
    }
    public boolean getProgressTimerRunning() {
        return getInstance().prefs().getBoolean(TIMER_RUNNING, false);
    }

    final private static String POP_COUNT = "pop_count";
    public void setPopCount(int count) {
        prefs().edit().putInt(POP_COUNT, count).commit();
    }
    public int getPopCount() {
        return prefs().getInt(POP_COUNT, 0);
    }

    final private static String FIRST_RUNNING = "first_running";
    public boolean setFirstRunning(boolean running) {
        return prefs().edit().putBoolean(FIRST_RUNNING, running).commit();
    }
    public boolean getFirstRunning() {
        // Defaults to true, so a fresh install or a cleared store counts as first running until it
        // is set to false.
        return prefs().getBoolean(FIRST_RUNNING, true);
    }

    final private static String EXT_VERSION_NAME = "ext_version_name";
    public void setExtLastVersion(String name) {
        prefs().edit().putString(EXT_VERSION_NAME,name).commit();
    }
    public String getExtLastVersion() {
        return prefs().getString(EXT_VERSION_NAME, null);
    }

    final private static String EXT_CLEAR_TIMES = "ext_clear_times";
    public void setExtClearTime(int times) {
        prefs().edit().putInt(EXT_CLEAR_TIMES,times).commit();
    }
    public int getExtClearTime() {
        return prefs().getInt(EXT_CLEAR_TIMES, 0);
    }

    final private static String NEED_REPORT = "need_report";
    public void setNeedReport(boolean value) {
        prefs().edit().putBoolean(NEED_REPORT,value).commit();
    }
    public boolean getNeedReport() {
        return prefs().getBoolean(NEED_REPORT,false);
    }

    final private static String KEY_INSTALL_STATE = "install_state";
    public boolean setInstallState(int state) {
        return prefs().edit().putInt(KEY_INSTALL_STATE, state).commit();
    }
    public int getInstallState() {
        return prefs().getInt(KEY_INSTALL_STATE, 0);
    }

    final private static String KEY_INSTALL_PROCESS = "install_process";
    public boolean setInstallProcess(int process) {
        return prefs().edit().putInt(KEY_INSTALL_PROCESS, process).commit();
    }
    public int getInstallProcess() {
        return prefs().getInt(KEY_INSTALL_PROCESS, 0);
    }

    final private static String REPORT_TASK_KEY = "report_task_key";
    public void setReportTaskKey(String key) {
        prefs().edit().putString(REPORT_TASK_KEY, key).commit();
    }
    public String getReportTaskKey() {
        return prefs().getString(REPORT_TASK_KEY, null);
    }

    final private static String REPORT_CORRELATOR = "report_correlator";
    public void setReportCorrelator(String value) {
        prefs().edit().putString(REPORT_CORRELATOR, value).commit();
    }
    public String getReportCorrelator() {
        return prefs().getString(REPORT_CORRELATOR, null);
    }

    /**
     * Public key names, unlike the private ones above, so other classes can refer to these keys
     * directly.
     */
    public static final String COUNT_POPREMIND = "count_popremind";
    public void setCountPopRemind(int count){
        prefs().edit().putInt(COUNT_POPREMIND, count).commit();
    }
    public int getCountPopRemind(){
        return prefs().getInt(COUNT_POPREMIND, 0);
    }

    public static final String DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME = "download_overtime_pref_key_last_time";
    public void setDownloadOverTime(String time){
        prefs().edit().putString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, time).commit();
    }
    public String getDownloadOverTime(){
        // A missing value reads as an empty string, not null as with the other string getters.
        return prefs().getString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, "");
    }
}

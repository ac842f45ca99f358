/*
 * Exposes key/value settings parsed from the app's config.xml asset, plus two device system
 * properties, as typed getters. init stores the Context and loads the asset through
 * XmlUtils.readMapXml into one map held by the instance from getInstance. Every key-based getter
 * reads through getSetting, which turns a missing map or key into an empty string. Boolean getters
 * therefore yield false for absent keys, while the int and long getters throw
 * NumberFormatException on them, so init must succeed before those are called.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.text.TextUtils;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.SystemPropertiesUtil;
import com.quatelix.ota.common.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RsConfiguration {
    /**
     * Keys looked up in the map parsed from config.xml; each getter below passes exactly one of
     * them to getSetting.
     */
    private static final String AUTO_ADAPTER_MODE = "auto_adapter_mode";
    private static final String HAVE_LOCAL_UPDATE = "have_local_update";
    private static final String HTTPS_URL_CHECK_SERVICE = "ota_serverl_https_url";
    private static final String HTTPS_URL_REPORT_URL = "ota_report_https_url";
    private static final String INSTALL_MODE_COMMAND = "install_mode_command";
    private static final String IS_HTTPS = "is_https";
    private static final String IS_TEST = "is_test";

    private static final String KEY_APPLICATION_ORIENTATION = "screen_orientation_vertical";
    private static final String KEY_AUTO_CYCLE_OPTIONS = "auto_check_cycle_options";
    private static final String KEY_AUTO_CYCLE_SELECTED = "auto_check_cycle_selected";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_BATTERY_DETECT = "battery_low_detect";
    private static final String KEY_COPY_RECOVERY_LOG = "copy_recovery_log";
    private static final String KEY_CUSTOM_BRAND_VAR = "property_brand";
    private static final String KEY_CUSTOM_MODEL_VAR = "property_model";
    private static final String KEY_CUSTOM_VERSION_VAR = "property_firmware_version";
    private static final String KEY_FORCE_UPDATE = "key_force_update";
    private static final String KEY_OTHER_RECOVERY_PATH = "other_recovery_mount_path";
    private static final String KEY_OTHER_SET_PATH = "other_app_mount_path";
    private static final String KEY_SDCARD_EXTERNAL_ROOT_PATH = "sdcard_external_root_path";
    private static final String KEY_SDCARD_INTERNAL_ROOT_PATH = "sdcard_internal_root_path";
    private static final String KEY_SDCARD_RECOVERY_EXTERNAL_PATH = "sdcard_recovery_mount_external_path";
    private static final String KEY_SDCARD_RECOVERY_INTERNAL_PATH = "sdcard_recovery_mount_internal_path";
    private static final String KEY_SDCARD_SET_PATH = "sdcard_app_mount_path";
    private static final String KEY_STORAGE_PARTITION = "up_storage_partition";
    private static final String KEY_UI_PROGRESS_REFRESH_INTERVAL_SIZE = "ui_progress_refresh_interval_size";
    private static final String KEY_UI_PROGRESS_REFRESH_INTERVAL_TIME = "ui_progress_refresh_interval_time";
    private static final String KEY_URL_CHECK_SERVICE = "ota_serverl_url";
    private static final String KEY_URL_REPORT_URL = "ota_report_url";
    private static final String KEY_VERIFY_PKG_SHA1 = "verify_package_sha1";
    private static final String TRANSFER_PROP = "transfer_prop";
    private static final String TEST_HTTPS_URL_CHECK_SERVICE = "test_ota_serverl_https_url";
    private static final String TEST_HTTPS_URL_REPORT_URL = "test_ota_report_https_url";
    private static final String TEST_URL_CHECK_SERVICE = "test_ota_serverl_url";
    private static final String TEST_URL_REPORT_URL = "test_ota_report_url";

    /**
     * Passed as the default value when reading the two sdcard system properties.
     */
    public static final String UNKOWN = "UNKOWN";
    private static RsConfiguration INSTANCE = null;
    private Context context;
    private final String logTag = RsConfiguration.class.getSimpleName();
    private final String configFileName = "config.xml";
    /**
     * Stays null until loadConfig succeeds, and getSetting checks for that case.
     */
    private HashMap<String, String> settings = null;

    /**
     * These three are also config.xml keys, used by getMemoryLowThreshold, isABMode and
     * isEnableBroadcast.
     */
    private final String memoryLowKey = "memory_low_threshold";
    private final String abModeKey = "is_ab_mode";
    private final String broadcastEnabledKey = "is_broadcast_enable";

    /**
     * Returns "" rather than null when nothing is loaded or the key is absent, so callers can
     * parse the result without a null check.
     */
    private String getSetting(String key) {
        if (this.settings == null) {
            return "";
        }

        if (!this.settings.containsKey(key)) {
            return "";
        }

        return this.settings.get(key);
    }

    /**
     * Opens config.xml from the app's assets and replaces the whole map with its parsed contents.
     * Any exception is logged and yields false, and the map keeps its previous value, which is
     * still null if no earlier load succeeded.
     */
    private boolean loadConfig() {
        try {
            InputStream inputStream = this.context.getResources().getAssets().open(configFileName);
            this.settings = XmlUtils.readMapXml(inputStream);
            inputStream.close();
            return true;
        } catch (Exception e) {
            Logger.e(this.logTag, e.toString());
            return false;
        }
    }

    /**
     * Creates the single instance on first call. The instance has no Context or settings until
     * init is called on it.
     */
    public static RsConfiguration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsConfiguration();
        }
        return INSTANCE;
    }

    /**
     * Integer.valueOf throws NumberFormatException if the key is missing or not a whole number,
     * because getSetting then returns "".
     */
    public int getAutoCheckCycle() {
        return Integer.valueOf(getSetting(KEY_AUTO_CYCLE_SELECTED));
    }

    /**
     * Splits on a literal pipe and skips empty pieces, e.g. "1|7||30" gives [1, 7, 30]. A missing
     * key gives an empty list. Any non-numeric piece throws NumberFormatException.
     */
    public List<Integer> getAutoCycleOptions() {
        String optionsString = getSetting(KEY_AUTO_CYCLE_OPTIONS);
        List<Integer> arrayList = new ArrayList<Integer>();
        String[] options = optionsString.split("\\|");
        for (int i = 0; i < options.length; i++) {
            if (!options[i].equals("")) {
                arrayList.add(Integer.valueOf(options[i]));
            }
        }
        return arrayList;
    }

    public String getCheckUrl() {
        return getSetting(KEY_URL_CHECK_SERVICE);
    }

    public String getCustomBrand() {
        return getSetting(KEY_CUSTOM_BRAND_VAR);
    }

    public String getCustomModel() {
        return getSetting(KEY_CUSTOM_MODEL_VAR);
    }

    public String getCustomVersion() {
        return getSetting(KEY_CUSTOM_VERSION_VAR);
    }

    public String getHttpsCheckUrl() {
        return getSetting(HTTPS_URL_CHECK_SERVICE);
    }

    public String getHttpsReportUrl() {
        return getSetting(HTTPS_URL_REPORT_URL);
    }

    /**
     * The configured value is in mebibytes and is multiplied out to bytes in long arithmetic, e.g.
     * "50" gives 52428800. A missing key throws NumberFormatException.
     */
    public long getMemoryLowThreshold() {
        return 1024 * 1024 * Long.valueOf(getSetting(memoryLowKey));
    }

    public String getOtherPath() {
        return getSetting(KEY_OTHER_SET_PATH);
    }

    public String getOtherRecoveryPath() {
        return getSetting(KEY_OTHER_RECOVERY_PATH);
    }

    public String getReportUrl() {
        return getSetting(KEY_URL_REPORT_URL);
    }

    /**
     * Reads a device system property rather than config.xml, so these two getters work even before
     * init.
     */
    public String getSdcard0PathWithSystemProp() {
        return SystemPropertiesUtil.get("ro.redstone.sdcardpath", UNKOWN);
    }

    public String getSdcard0RecoveryPathWithSystemProp() {
        return SystemPropertiesUtil.get("ro.redstone.recoverypath", UNKOWN);
    }

    public String getSdcardExternalRootPath() {
        return getSetting(KEY_SDCARD_EXTERNAL_ROOT_PATH);
    }

    public String getSdcardInternalRootPath() {
        return getSetting(KEY_SDCARD_INTERNAL_ROOT_PATH);
    }

    public String getSdcardPath() {
        return getSetting(KEY_SDCARD_SET_PATH);
    }

    public String getSdcardRecoveryExternalPath() {
        return getSetting(KEY_SDCARD_RECOVERY_EXTERNAL_PATH);
    }

    public String getSdcardRecoveryPath() {
        return getSetting(KEY_SDCARD_RECOVERY_INTERNAL_PATH);
    }

    public String getStoragePartition() {
        return getSetting(KEY_STORAGE_PARTITION);
    }

    public String getTestCheckUrl() {
        return getSetting(TEST_URL_CHECK_SERVICE);
    }

    public String getTestHttpsCheckUrl() {
        return getSetting(TEST_HTTPS_URL_CHECK_SERVICE);
    }

    public String getTestHttpsReportUrl() {
        return getSetting(TEST_HTTPS_URL_REPORT_URL);
    }

    public String getTestReportUrl() {
        return getSetting(TEST_URL_REPORT_URL);
    }

    public int getUiProgressIntervalSize() {
        return Integer.valueOf(getSetting(KEY_UI_PROGRESS_REFRESH_INTERVAL_SIZE));
    }

    public int getUiProgressIntervalTime() {
        return Integer.valueOf(getSetting(KEY_UI_PROGRESS_REFRESH_INTERVAL_TIME));
    }

    /**
     * Must be called with a non-null Context before the key-based getters. It returns false
     * without loading anything when the Context is null or the asset cannot be read.
     */
    public boolean init(Context context) {
        if (context == null) {
            Logger.e(this.logTag, "init failed, context = null");
            return false;
        }
        this.context = context;
        return loadConfig();
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case, so "TRUE" gives true while
     * "yes", "1" or a missing key give false.
     */
    public boolean installModeCommand() {
        return Boolean.valueOf(getSetting(INSTALL_MODE_COMMAND));
    }

    public boolean isABMode() {
        return Boolean.valueOf(getSetting(abModeKey));
    }

    public boolean isAutoAdapterMode() {
        return Boolean.valueOf(getSetting(AUTO_ADAPTER_MODE));
    }

    public boolean isAutoDownload() {
        return Boolean.valueOf(getSetting(KEY_AUTO_DOWNLOAD));
    }

    public boolean isBatteryDetect() {
        return Boolean.valueOf(getSetting(KEY_BATTERY_DETECT));
    }

    public boolean isCopyLogVisible() {
        return Boolean.valueOf(getSetting(KEY_COPY_RECOVERY_LOG));
    }

    public boolean isEnableBroadcast() {
        return Boolean.valueOf(getSetting(broadcastEnabledKey));
    }

    public boolean isForceUpdate() {
        return Boolean.valueOf(getSetting(KEY_FORCE_UPDATE));
    }

    public boolean isHaveLocalUpdate() {
        return Boolean.valueOf(getSetting(HAVE_LOCAL_UPDATE));
    }

    public boolean isOrientationVertical() {
        return Boolean.valueOf(getSetting(KEY_APPLICATION_ORIENTATION));
    }

    public boolean isTransfer_Prop() {
        return Boolean.valueOf(getSetting(TRANSFER_PROP));
    }

    public boolean isVerifyPackageSha1() {
        return Boolean.valueOf(getSetting(KEY_VERIFY_PKG_SHA1));
    }

    /**
     * Substitutes "false" for a missing or empty value, so the result is false unless the setting
     * is "true" in any letter case.
     */
    public boolean is_Https() {
        String https = getSetting(IS_HTTPS);
        if (TextUtils.isEmpty(https)) {
            https = "false";
        }
        return Boolean.valueOf(https);
    }

    public boolean is_Test() {
        String val = getSetting(IS_TEST);
        if (TextUtils.isEmpty(val)) {
            val = "false";
        }
        return Boolean.valueOf(val);
    }

}

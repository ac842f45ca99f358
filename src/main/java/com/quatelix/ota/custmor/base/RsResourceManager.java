/*
 * Checks whether the device has enough battery, free RAM and free storage to download and apply a
 * firmware update, and chooses the directory that holds the package. The storage choice tries the
 * configured "other" path, then "sdcard", and falls back to the app's internal files directory.
 * checkFreeSpace compares that location's free megabytes with the package size less what is
 * already saved. mContext is read from RsOtaManager when the class loads, so RsOtaManager must
 * hold a context by then. Sizes are whole megabytes, truncated.
 */
package com.quatelix.ota.custmor.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StatFs;
import android.text.TextUtils;

import com.quatelix.ota.common.PreferenceUtil;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;

import java.io.File;

public class RsResourceManager {
    private static final String TAG = "RsResourceManager";
    public static final String StorageTypeKey = "type";
    public final static String StorageType_Cache = "cache";
    public final static String StorageType_Data = "data";
    public final static String StorageType_Sdcard0 = "sdcard0";

    public final static String Storage_Sdcard0_Recovery_Path = "/data/media/0";

    /**
     * Not final: getAutoUPDownloadPath overwrites it from configuration, and the new value remains
     * for later calls.
     */
    public static String Storage_Sdcard0_Path = "/mnt/sdcard";



    private static RsResourceManager INSTANCE = null;

    /**
     * Captured once at class initialization; a context set on RsOtaManager afterwards is not seen
     * here.
     */
    private static Context mContext = RsOtaManager.getInstance().getContext();

    /**
     * Both thresholds are whole megabytes compared after integer division, so 10.9 MB counts as 10
     * and fails the strict check.
     */
    public static final int LOW_SPACE_VALUE = 10;//MB
    public static final int LOW_MEMORY_SPACE_VALUE = 10;//MB
    /**
     * Compared with the raw "level" extra; it is not divided by the "scale" extra.
     */
    public static final int LOW_BATTERY_LEVEL = 30;

    public static RsResourceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsResourceManager();
        }
        return INSTANCE;
    }

    /**
     * Passes without reading the battery when detection is off in configuration; otherwise the
     * level must be at least 30, so a missing extra (-1) fails.
     */
    public boolean checkBattery() {
        if (!RsConfiguration.getInstance().isBatteryDetect()) {
            return true;
        }
        if (readBatteryLevel(mContext) >= LOW_BATTERY_LEVEL) {
            return true;
        }
        return false;
    }

    public boolean checkFreeMemorySize() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mInfo);
        long availMemMB = mInfo.availMem / 1024 / 1024;
        return availMemMB > LOW_MEMORY_SPACE_VALUE ? true : false;
    }

    /**
     * Only the part of the package not yet on disk counts: a 500 MB package with 200 MB saved
     * needs more than 500 + 10 − 200 = 310 MB free.
     */
    public boolean checkFreeSpace() {
        long freeSizeMB = getUpStorageFreeSize();
        RsFwUpdatePackage updatePackage = RsOtaManager.getInstance().getUpdateEntity();
        long packageSizeMB = 0;
        long packageSizeAlreadySavedMB = 0;
        if (updatePackage != null) {
            packageSizeMB = updatePackage.getSize() / 1024 / 1024;
            String saveFilePath = updatePackage.getFileSavePath();
            packageSizeAlreadySavedMB = getFileSizeMb(saveFilePath);
        }
        return freeSizeMB > (packageSizeMB + LOW_SPACE_VALUE - packageSizeAlreadySavedMB);
    }

    /**
     * Uses the same rule as checkFreeSpace() but measures the given path; StatFs throws on a path
     * it cannot stat, and getAutoUPDownloadPath catches that.
     */
    public boolean checkFreeSpace(String path) {
        long freeSizeMB = getFreeSpaceOfPath(path);
        RsFwUpdatePackage updatePackage = RsOtaManager.getInstance().getUpdateEntity();
        long packageSizeMB = 0;
        long packageSizeAlreadySavedMB = 0;
        if (updatePackage != null) {
            packageSizeMB = updatePackage.getSize() / 1024 / 1024;
            String saveFilePath = updatePackage.getFileSavePath();
            packageSizeAlreadySavedMB = getFileSizeMb(saveFilePath);
        }
        return freeSizeMB > (packageSizeMB + LOW_SPACE_VALUE - packageSizeAlreadySavedMB);
    }

    /**
     * 获取自动更新的下载路径
     */
    public String getAutoUPDownloadPath() {

        String path = "";
        try {

            path = mContext.getFilesDir().getAbsolutePath();
            // The system-property path takes precedence unless it is the RsConfiguration.UNKOWN
            // object, compared by reference with !=.
            if (!TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardPath())) {
                Storage_Sdcard0_Path = RsConfiguration.getInstance().getSdcard0PathWithSystemProp() != RsConfiguration.UNKOWN ? RsConfiguration.getInstance().getSdcard0PathWithSystemProp() : RsConfiguration.getInstance().getSdcardPath();
            }
            // Internal storage is tried first, then the sdcard path, and the choice is saved under
            // the "type" key; when neither has room the sdcard path is still returned and nothing
            // is saved.
            if (checkFreeSpace(path)) {
                Logger.d(TAG, "is save to data");
                PreferenceUtil.putString(mContext, RsResourceManager.StorageTypeKey, RsResourceManager.StorageType_Data);
                return path;
            } else if (checkFreeSpace(Storage_Sdcard0_Path)) {
                Logger.d(TAG, "is save to sdcard0");
                PreferenceUtil.putString(mContext, RsResourceManager.StorageTypeKey, RsResourceManager.StorageType_Sdcard0);
                return Storage_Sdcard0_Path;
            } else {
                Logger.e(TAG, "storage space is not enough");
                return Storage_Sdcard0_Path;
            }
        } catch (Exception ex) {
            // Any failure, such as StatFs rejecting a path, makes the method return an empty
            // string.
            Logger.e(TAG, ex.getMessage());
            return "";
        }
    }

    /**
     * 获取固件升级包的存放文件夹（下载、断点续传、读取）
     */
    public String getUPStoragePath() {
        String storagePartition = RsConfiguration.getInstance().getStoragePartition();
        // A configured external location is used only if its volume reports a non-zero size and
        // the directory already exists; otherwise the next option is tried.
        if ("other".equals(storagePartition) && isSDcardAvailable(storagePartition)) {
            Logger.d(TAG, "get up storage path is other.");
            String otherPath = RsConfiguration.getInstance().getOtherPath();
            File otherFile = new File(otherPath);
            if (otherFile.exists()) {
                return otherPath;
            }
        }
        if ("sdcard".equals(storagePartition) && isSDcardAvailable(storagePartition)) {
            Logger.d(TAG, "get up storage path is sdcard.");
            String sdcardPath = RsConfiguration.getInstance().getSdcardPath();
            File sdcardFile = new File(sdcardPath);
            if (sdcardFile.exists()) {
                return sdcardPath;
            }
        }
        String internalPath = mContext.getFilesDir().getAbsolutePath();
        File file = new File(internalPath);
        // Creates the files directory if it is missing; if that fails, its parent directory is
        // returned instead.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logger.w(TAG, "mkdir files failed");
                return mContext.getFilesDir().getParent();
            }
        }
        return internalPath;
    }

    private long getUpStorageFreeSize() {
        String saveDir = getUPStoragePath();
        if (saveDir != null) {
            StatFs stat = new StatFs(saveDir);
            // Each factor is truncated separately before multiplying, so a block size under 1024
            // bytes gives 0.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are divided by 1024 before multiplying, so the result is in MB:
            // 4096-byte blocks and 2,621,440 free blocks give 4 × 2560 = 10240.
            long freeSizeMB = (blockSize / 1024) * (availableBlocks / 1024);

            return freeSizeMB;
        } else {
            Logger.d(TAG, "get up storage path is null");
            return 0;
        }
    }

    private long getFreeSpaceOfPath(String path) {
        if (path != null) {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long freeSizeMB = (blockSize / 1024) * (availableBlocks / 1024);
            Logger.d(TAG, path + " is free " + freeSizeMB + "MB");
            return freeSizeMB;
        } else {
            Logger.d(TAG, "get up storage path is null");
            return 0;
        }
    }

    /**
     * A null, empty or missing path counts as nothing saved; an existing file's size is truncated
     * to whole MB.
     */
    private long getFileSizeMb(String filepath) {
        if (filepath == null || filepath.length() == 0) {
            return 0;
        }
        File file = new File(filepath);
        if (file.exists()) {
            return file.length() / 1024 / 1024;
        }

        return 0;
    }

    private int readBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int rawlevel = batteryStatus.getIntExtra("level", -1);
        Logger.d(TAG, "battery info level: " + rawlevel);
        return rawlevel;
    }

    /**
     * Any partition other than "sdcard" checks the configured other path. A StatFs failure leaves
     * both counts at 0, so the location reports as unavailable.
     */
    public boolean isSDcardAvailable(String storagePartition) {
        String str = "";
        if("sdcard".equals(storagePartition)){
            str = RsConfiguration.getInstance().getSdcardPath();
        }else {
            str = RsConfiguration.getInstance().getOtherPath();
        }
        long totalBlocks = 0;
        long blockSize = 0;
        try {
            StatFs stat = new StatFs(str);
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (0 != totalBlocks * blockSize) {
            return true;
        } else {
            return false;
        }

    }
}

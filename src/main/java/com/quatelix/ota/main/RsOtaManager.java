/*
 * Ties the OTA parts together for the app. initAll stores the Context in a static field,
 * initializes configuration, the package cache and the install manager, and registers two
 * broadcast receivers. It also starts periodic checks when the saved auto cycle is non-zero. The
 * current update package lives in a static field that getUpdateEntity fills lazily from
 * UpdatePackageCache, and updateEntity and updateDownloadEntity write it back to the cache.
 * forceUpdate and resumeInstall pass the package's saved file path to RsInstallManger or
 * FirmwareInstaller. resetStateToIdle cancels the download, deletes the file and clears both
 * copies. Most methods read mContext, so initAll must run first.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.quatelix.ota.cache.UpdatePackageCache;
import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.callback.InstallListener;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsConfigListener;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.common.FirmwareInstaller;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.custmor.base.InstallTimeScheduler;
import com.quatelix.ota.custmor.base.RsInstallAlarmReceiver;

import java.io.File;

/**
 * Ota更新管理类
 */
public class RsOtaManager {

    /**
     * The constructor is public, so other instances can exist, but all of them share the static
     * mContext and mEntity.
     */
    private static RsOtaManager INSTANCE = null;
    private final String tag = "RsOtaManager";
    public static boolean isTryDownload = false;
    private static Context mContext;

    /**
     * In-memory copy of the current package. Null means the next getUpdateEntity call reads it
     * again from UpdatePackageCache.
     */
    private static RsFwUpdatePackage mEntity;

    private BroadcastReceiver otaReceiver;
    private BroadcastReceiver installAlarmReceiver;

    public RsOtaManager() {
    }

    public static RsOtaManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsOtaManager();
        }
        return INSTANCE;
    }

    /**
     * Passes the context saved by initAll; before initAll runs, that context is null.
     */
    public void checkUpdate() {
        RsOtaAgent.getInstance().forceUpdate(mContext);
        Logger.d(tag, "first check");
    }

    /**
     * 删除ota包所在的file
     */
    public void deleteUpdatePkg() {
        // Reads the package from the cache rather than from mEntity, so the file removed is the
        // one the cache records. The boolean from File.delete is not checked.
        RsFwUpdatePackage entity = UpdatePackageCache.getInstance().getUpdateEntity();
        if (entity != null) {
            String filepath = entity.getFileSavePath();
            if (filepath != null) {
                File file = new File(filepath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 执行强制升级
     */
    public void forceUpdate() {
        RsConfiguration config = RsConfiguration.getInstance();

        // Two gates must both pass: this global configuration flag, then the package's own force
        // and remind-type values below.
        if (!config.isForceUpdate()) {
            return;
        }

        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity == null) {
            Logger.d(tag, "entity is null");
            return;
        }

        int isforce = entity.getForceUpdate();
        Logger.d(tag, "isForceUpdate: " + isforce);

        // Only forceUpdate 1 together with remindType 1 installs. For example, forceUpdate 1 with
        // remindType 0 skips the block and nothing happens.
        if (isforce == 1 && entity.getRemindType() == 1) {
            // A failed environment check (missing package, low battery, memory or space) stops
            // the install.
            int code = RsInstallManger.getInstance().checkInstallEnvironment(entity.getFileSavePath());
            if (code != 0) {
                Logger.d(tag, "Check env error code : " + code);
                return;
            }

            // In A/B mode RsInstallManger installs from the path. Otherwise FirmwareInstaller gets
            // the path plus the stored context.
            if (RsConfiguration.getInstance().isABMode()) {
                RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
            } else {
                FirmwareInstaller.getInstance().forceUpdate(entity.getFileSavePath(), mContext);
            }

        }

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 获取包信息
     */
    public RsFwUpdatePackage getUpdateEntity() {
        // If the cache is empty too, null is returned and the next call queries the cache again.
        if (mEntity == null) {
            Logger.d(tag, "mEntity is null,get db....");
            mEntity = UpdatePackageCache.getInstance().getUpdateEntity();
        }
        return mEntity;
    }

    /**
     * Looks up the version name of the package that owns mContext, so initAll must have set the
     * context first. It returns null when the package manager reports the name as not found.
     */
    public String getVersionName() {
        String versionName = null;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 初始化
     */
    public void initAll(Context context) {
        // The context is stored before anything else because the calls below and both receiver
        // registrations use it.
        mContext = context;
        RsConfiguration.getInstance().init(mContext);
        UpdatePackageCache.init(mContext);

        // Sets a fresh RsConfigListener as the strategy in the agent's UpdateConfig.
        RsOtaAgent.getInstance().setUpdateStrategy(new RsConfigListener());//初始化工作
        RsInstallManger.getInstance().create();

        Logger.d(tag, "start listen broadcast.");

        // Handles connectivity changes and the download-overtime action, registered on the stored
        // context.
        otaReceiver = new RsOtaReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.quatelix.aota.ui.download_overtime");
        mContext.registerReceiver(otaReceiver, intentFilter);

        // A second receiver for the install alarm, the pop-up reminder action and the test
        // broadcast.
        installAlarmReceiver = new RsInstallAlarmReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(InstallTimeScheduler.INSTALL_ALARM);
        filter.addAction("com.quatelix.fota.ui.popremind");
        filter.addAction(RsInstallAlarmReceiver.TEST_EXT_BROADCAST);

        mContext.registerReceiver(installAlarmReceiver, filter);

        //启动OTA检测服务
        int cycle = RsUserData.getInstance().getAutoCycle();
        // A saved cycle of 0 leaves automatic checking off. Any other value starts it through the
        // agent.
        if (cycle != 0) {
            RsOtaAgent.getInstance().autoUpdate(mContext);
        }
    }

    /**
     * 重置状态为初始化
     */
    public void resetStateToIdle() {
        Logger.d(tag, "resetStateToIDlE");
        // The boolean result is ignored; with no recorded package the agent simply returns false.
        RsOtaAgent.getInstance().cancelDownload(mContext);
        // Must run before the cache is cleared, because the file path is read from the cached
        // entity. The in-memory mEntity goes with it, so no deleted package is handed out.
        getInstance().deleteUpdatePkg();
        UpdatePackageCache.getInstance().clear();
        mEntity = null;
        // Resets the pop-up reminder count to 0 and cancels the scheduled install alarm, so the
        // idle state has no pending reminder.
        RsUserData.getInstance().setCountPopRemind(0);
        InstallTimeScheduler.getInstance().cancelAlarm();
    }

    /**
     * 自动重启安装
     */
    public void resumeInstall() {
        // An entity with a null or empty path is handled like no entity at all. The package file,
        // if the cache names one, is deleted and only a log line records the failure.
        String path = null;
        RsFwUpdatePackage entity = getInstance().getUpdateEntity();

        Logger.d(tag, "resumeInstall");
        if (entity != null) {
            path = entity.getFileSavePath();
        }

        Logger.d(tag, "entity.getFileSavePath() : " + (TextUtils.isEmpty(path)) + " ;entity : " + entity);
        // This only tests that a path string is recorded; whether the file exists is not checked
        // here.
        boolean pkgExit = !(TextUtils.isEmpty(path));

        if (pkgExit) {
            RsInstallManger.getInstance()
                    .startInstall(entity.getFileSavePath());
        } else {
            getInstance().deleteUpdatePkg();

            Logger.d(tag, "install failed, error code: " + 13);
        }
    }

    public void setCheckListener(RsCheckRequestCallback aCheckListener) {
        RsOtaAgent.getInstance().setCheckListener(aCheckListener);
    }

    public void setDeviceInfo(IDeviceInfoCallback deviceHook) {
        DeviceInfo.setDeviceHook(deviceHook);
    }

    public void setDownloadRequestCallback(RsDownloadRequestCallback downloadListener) {
        RsOtaAgent.getInstance().setDownloadRequestCallback(downloadListener);
    }

    public void setInstallCallback(InstallListener aInstallListener) {
        RsInstallManger.getInstance().setInstallListener(aInstallListener);
    }

    /**
     * 保存包信息
     */
    public void setUpdateEntity(RsFwUpdatePackage entity) {
        // A null argument is ignored, so this method cannot clear mEntity; resetStateToIdle does
        // that.
        if (entity != null) {
            mEntity = entity;
        }
    }

    public void setUpdateStrategy(IConfigCallback callback) {
        RsOtaAgent.getInstance().setUpdateStrategy(callback);
    }

    /**
     * Writes the in-memory package to the cache only when its state differs from the cached one.
     * For example, cached state 1 and in-memory state 2 adds mEntity. Equal states or a null
     * mEntity write nothing, and an empty cache returns early.
     */
    public void updateDownloadEntity() {
        RsFwUpdatePackage entity = UpdatePackageCache.getInstance().getUpdateEntity();
        if (entity == null) {
            Logger.d(tag, "updateDownloadEntity(): entity is null");
            return;
        }
        if (mEntity != null && mEntity.getState() != entity.getState()) {
            Logger.d(tag, "update mEntity state: " + mEntity.getState());
            UpdatePackageCache.getInstance().add(mEntity);
        }
    }

    /**
     * 更新升级包的信息
     */
    public void updateEntity(RsFwUpdatePackage entity) {
        // entity must be non-null because its path is read before setUpdateEntity's null check.
        // Memory and cache are then updated together so they agree.
        Logger.d(tag, "update Package path " + entity.getFileSavePath());
        setUpdateEntity(entity);
        UpdatePackageCache.getInstance().add(entity);
    }
}

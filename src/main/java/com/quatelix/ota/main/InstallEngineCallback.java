/*
 * Receives UpdateEngine status and completion events during an install. Status updates store the
 * state in RsUserData when it changes. For DOWNLOADING and FINALIZING they also store a
 * whole-number percentage and forward the unrounded percentage to the install listener. Completion
 * releases the partial wake lock and unbinds the engine. It then either sets the install-end UI
 * stage and reports success needing a reboot, or reports -1 and deletes the saved package.
 */
package com.quatelix.ota.main;

import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.text.TextUtils;

import com.quatelix.ota.common.FileUtil;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.WakeLockUtil;

class InstallEngineCallback extends UpdateEngineCallback {

    final RsInstallManger mInstallManager;

    InstallEngineCallback(RsInstallManger installManager) {
        super();
        this.mInstallManager = installManager;
    }

    @Override
    public void onStatusUpdate(int status, float percent) {
        Logger.d("RsInstallManger", "status " + status);
        Logger.d("RsInstallManger", "update progress: " + percent);
        // Stored only when it differs from the state already held.
        if (status != RsUserData.getInstance().getInstallState()) {
            RsUserData.getInstance().setInstallState(status);
        }
        switch (status) {
            case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                // percent is a 0 to 1 fraction: 0.455 becomes 45.5 and is stored as 45, while the
                // listener still gets 45.5. Anything above 1 is stored as 100.
                RsUserData.getInstance().setInstallProcess(percent * 100 > 100 ? 100 : (int) (percent * 100));
                if (mInstallManager.installListener == null) return;
                mInstallManager.installListener.onProgress(percent * 100, UpdateEngine.UpdateStatusConstants.DOWNLOADING);
                return;
            case UpdateEngine.UpdateStatusConstants.FINALIZING:
                RsUserData.getInstance().setInstallProcess( percent * 100 > 100 ? 100 : (int) (percent * 100));
                if (mInstallManager.installListener == null) return;
                mInstallManager.installListener.onProgress(percent * 100, UpdateEngine.UpdateStatusConstants.FINALIZING);
                return;
            // Other statuses only update the stored state above.
            default:
                return;
        }
    }

    @Override
    public void onPayloadApplicationComplete(int errorcode) {
        Logger.d("RsInstallManger", "errorcode: " + errorcode);
        // Runs on both outcomes, before the result is examined.
        WakeLockUtil.releasePartialWakeLock();
        mInstallManager.updateEngine.unbind();
        if (errorcode == 0) {
            Logger.d("RsInstallManger", "UPDATE SUCCESS!");
            // installResultVerify reports an A/B install after the reboot only at this stage.
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALLEND);

            if (mInstallManager.installListener != null) {
                Logger.d("RsInstallManger", "success listener");
                mInstallManager.installListener.onInstallSuccessNeedReboot();
            }

        } else {
            Logger.d("RsInstallManger", "update faild");
            // On failure, the engine's errorcode is replaced by -1, and the package is deleted
            // only when a listener is set.
            if (mInstallManager.installListener != null) {
                Logger.d("RsInstallManger", "faild listener");
                mInstallManager.installListener.onFailure(-1);
                if (RsOtaManager.getInstance().getUpdateEntity() != null && !TextUtils.isEmpty(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath())) {
                    Logger.d("RsInstallManger", "delete file");
                    FileUtil.deleteFile(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                }
            }
        }
    }
}

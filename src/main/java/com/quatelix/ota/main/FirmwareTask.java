/*
 * Runs firmware installation through FirmwareInstaller on a background AsyncTask, after switching
 * the UI stage to install and notifying the install listener. A result of 0 changes nothing
 * afterwards. Any other result goes to the listener, the saved package file is deleted and the
 * stage returns to idle. installListener is used without null checks, so it must be set before
 * execute.
 */
package com.quatelix.ota.main;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatelix.ota.common.FileUtil;
import com.quatelix.ota.common.FirmwareInstaller;
import com.quatelix.ota.common.Logger;

class FirmwareTask extends AsyncTask<String, Integer, Integer> {

    final RsInstallManger mInstallManager;

    FirmwareTask(RsInstallManger installManager) {
        super();
        this.mInstallManager = installManager;
    }

    protected void handleResult(Integer result) {

        if (result != 0) {
            Logger.d("RsInstallManger", "Failed to perform the installation," + "install result code: " + result);
            mInstallManager.installListener.onFailure(result);
            // The path comes from the current update entity, not from the task's arguments.
            String packagePath = RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();

            if (!TextUtils.isEmpty(packagePath)) {
                FileUtil.deleteFile(packagePath);
            }

            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        }
        return;
    }

    //------------------async task extends ----------------------------------------------------------------

    @Override
    protected Integer doInBackground(String... strings) {
        return updateFirmware(strings);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
        mInstallManager.installListener.onStart();
    }

    protected Integer updateFirmware(String... strings) {
        // The string arguments are not used; the context comes from RsOtaManager.
        return FirmwareInstaller.getInstance().updateFirmware(RsOtaManager.getInstance().getContext());
    }

}

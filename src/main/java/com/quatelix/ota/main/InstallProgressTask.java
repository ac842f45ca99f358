/*
 * Plays a fixed, timed progress sequence on a background AsyncTask instead of reading progress
 * from an engine. onPreExecute sets the install UI stage and calls onStart. runProgress steps 100
 * times, storing progress and state in RsUserData and forwarding each step to the listener.
 * onPostExecute then reports success needing a reboot, resets the stored progress and deletes the
 * saved package.
 */
package com.quatelix.ota.main;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatelix.ota.common.FileUtil;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.ParsedUpdate;

class InstallProgressTask extends AsyncTask<String, Integer, ParsedUpdate> {

    final RsInstallManger mInstallManager;

    InstallProgressTask(RsInstallManger installManager) {
        super();
        this.mInstallManager = installManager;
    }

    protected ParsedUpdate runProgress(String... filePaths) {
        // Steps 0 to 89 report state 3 with progress i and sleep 1 s each. Steps 90 to 99 report
        // state 5 with stored progress 100 and sleep 10 s each, so the sequence takes about 190 s
        // in total.
        for (int i = 0; i < 100; i++) {
            try {
                if (i < 90) {
                    Logger.d("RsInstallManger", "install statu : " + 3 + "; install process:" + i);
                    RsUserData.getInstance().setInstallProcess(i > 100 ? 100 : i);
                    RsUserData.getInstance().setInstallState(3);
                    mInstallManager.installListener.onProgress(i, 3);
                    Thread.sleep(1000);
                } else {
                    Logger.d("RsInstallManger", "install statu : " + 5 + " install process" + i);
                    RsUserData.getInstance().setInstallProcess(100);
                    RsUserData.getInstance().setInstallState(5);
                    mInstallManager.installListener.onProgress(i, 5);
                    Thread.sleep(10000);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // Always returns null, and onInstallDone does not read its argument.
        return null;

    }

    protected void onInstallDone(ParsedUpdate parsed) {
        // The listener is called first, then the stored progress is reset to 0.
        mInstallManager.installListener.onInstallSuccessNeedReboot();
        RsUserData.getInstance().setInstallProcess(0);
        RsFwUpdatePackage pkg = RsOtaManager.getInstance().getUpdateEntity();
        if (pkg != null) {
            String packagePath = pkg.getFileSavePath();
            if (!TextUtils.isEmpty(packagePath)) {
                Logger.d("RsInstallManger", "delete file");
                FileUtil.deleteFile(packagePath);
            }
        }
        return;
    }

    //------------------async task extends ----------------------------------------------------------------

    @Override
    protected ParsedUpdate doInBackground(String... strings) {
        return runProgress(strings);
    }

    @Override
    protected void onPostExecute(ParsedUpdate parsedUpdate) {
        onInstallDone(parsedUpdate);
    }

    @Override
    protected void onPreExecute() {
        Logger.d("RsInstallManger", "onPreExecute");
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
        mInstallManager.installListener.onStart();
    }
}

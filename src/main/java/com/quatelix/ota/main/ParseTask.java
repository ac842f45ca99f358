/*
 * Parses the saved update package file in the background and starts the system update when the
 * result is valid. onPreExecute sets the install stage, takes a partial wake lock and calls
 * onStart. doInBackground parses the first path. onPostExecute either passes the parsed update to
 * startUpdateSystem or, for a missing or invalid result, reports -1, deletes the package, unbinds
 * the update engine, releases the wake lock and returns to the idle stage.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatelix.ota.common.FileUtil;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.ParsedUpdate;
import com.quatelix.ota.util.UpdateParser;
import com.quatelix.ota.common.WakeLockUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

class ParseTask extends AsyncTask<String, Integer, ParsedUpdate> {

    final RsInstallManger mInstallManager;
    WeakReference<Context> contextRef = null;

    ParseTask(RsInstallManger installManager) {
        super();
        this.mInstallManager = installManager;
        // The context is taken from RsOtaManager at construction and held weakly, so get() may
        // return null later.
        contextRef = new WeakReference<Context>(RsOtaManager.getInstance().getContext());
    }

    protected ParsedUpdate parsePackage(String... filePaths) {

        // Only the first path is parsed; an empty array or an IOException yields null, which
        // handleParsed treats as a failure.
        if (filePaths.length > 0) {
            try {
                return UpdateParser.parse(new File(filePaths[0]));
            } catch (IOException e) {
                Logger.e("RsInstallManger", e.toString());
            }
        }
        return null;
    }

    protected void handleParsed(ParsedUpdate parsed) {
        // A null result and an invalid one go through identical cleanup.
        if (parsed == null) {
            Logger.d("RsInstallManger", "Failed to perform the installation," + "install result code: " + -1);
            mInstallManager.installListener.onFailure(-1);

            RsFwUpdatePackage pkg = RsOtaManager.getInstance().getUpdateEntity();
            if (pkg != null) {
                String packagePath = pkg.getFileSavePath();
                if (!TextUtils.isEmpty(packagePath)) {
                    Logger.d("RsInstallManger", "delete file");
                    FileUtil.deleteFile(packagePath);
                }
            }
            // The unbind and wake lock release match what InstallEngineCallback does when an
            // install completes.
            mInstallManager.updateEngine.unbind();
            WakeLockUtil.releasePartialWakeLock();
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            return;
        }
        if (!parsed.isValid()) {
            Logger.d("RsInstallManger", "Failed to perform the installation," + "install result code: " + -1);
            mInstallManager.installListener.onFailure(-1);

            RsFwUpdatePackage pkg = RsOtaManager.getInstance().getUpdateEntity();
            if (pkg != null) {
                String packagePath = pkg.getFileSavePath();
                if (!TextUtils.isEmpty(packagePath)) {
                    Logger.d("RsInstallManger", "delete file");
                    FileUtil.deleteFile(packagePath);
                }
            }
            mInstallManager.updateEngine.unbind();
            WakeLockUtil.releasePartialWakeLock();
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            return;
        } else {
            Logger.d("RsInstallManger", parsed.toString());
            // On this path the wake lock stays held after this task ends.
            mInstallManager.startUpdateSystem(parsed);
        }
    }

    //------------------async task extends ----------------------------------------------------------------

    @Override
    protected ParsedUpdate doInBackground(String... strings) {
        return parsePackage(strings);
    }

    @Override
    protected void onPostExecute(ParsedUpdate parsedUpdate) {
        handleParsed(parsedUpdate);
    }

    @Override
    protected void onPreExecute() {
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
        WakeLockUtil.acquirePartialWakelock(contextRef.get());
        mInstallManager.installListener.onStart();
    }
}

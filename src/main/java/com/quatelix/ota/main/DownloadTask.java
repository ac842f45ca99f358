/*
 * Runs one firmware package download on a background AsyncTask, then verifies and reports it.
 * onPreExecute takes a partial wake lock, notifies the manager's callback and marks the manager as
 * downloading. doInBackground calls download, and while it runs DownloadCallback publishes
 * progress that handleProgress turns into UI stage changes and callback calls. onPostExecute hands
 * the final code to handleResult, which releases the wake lock, clears the downloading flag and
 * reports success or failure. The task reads and writes the downloading, ready and callback fields
 * on RsDownloadManager.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.os.AsyncTask;

import com.edge.pcdn.PcdnManager;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.custmor.base.InstallTimeScheduler;
import com.quatelix.ota.https.RsHttpUtils;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.util.Md5Utils;
import com.quatelix.ota.common.StringUtils;
import com.quatelix.ota.common.WakeLockUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;

class DownloadTask extends AsyncTask<Integer, Integer, Integer> {

    final RsDownloadManager mDownloadManager;

    DownloadTask(RsDownloadManager downloadManager, Context context, RsFwUpdatePackage updatePackage) {
        super();
        this.mDownloadManager = downloadManager;
        // Held weakly so the task does not keep the context alive; get() may return null by the
        // time the background work runs.
        contextRef = new WeakReference<Context>(context);
        this.updatePackage = updatePackage;
        // Selects the source: 2 takes the PCDN branch in download, and any other value uses the
        // plain URL.
        dlType = downloadManager.getFwDlType(context);
    }

    /**
     * Field initializers run before the constructor body, so the values assigned in the
     * constructor replace these defaults.
     */
    WeakReference<Context> contextRef = null;
    RsFwUpdatePackage updatePackage = null;
    int dlType = 1;
    /**
     * Created with this task, so its events land on this task's publishProgress.
     */
    private RsDownloadRequestCallback callback = new DownloadCallback(this);

    protected Integer download(Integer... params) {
        String urlAddress = updatePackage.getDownloadURL();
        // For PCDN the address is cached on the package. It is built from the plain URL when no
        // stored address exists or the stored one equals the plain URL, and the stored one is
        // reused otherwise.
        if (dlType == 2) {
            String purlAddress = updatePackage.getPDownloadURL();
            if ((purlAddress == null) || (purlAddress.equals(urlAddress))) {
                String path = PcdnManager.PCDNAddress("down" , urlAddress);
                updatePackage.setPDownloadURL(path);
                urlAddress = path;
            } else {
                urlAddress = purlAddress;
            }
        } else {
            Logger.d("RsDownloadManager", "normal download package....: ");
        }
        // Blocks until the transfer ends while callback events are published; ret is 0 on success.
        int ret = RsHttpUtils.httpDownload(contextRef.get(), urlAddress, updatePackage.getFileSavePath(), updatePackage.getSize(), callback);
        String md5 = null;
        // The report code is mapped from ret before verification and may be overwritten with 1606
        // below.
        int errorCode = mDownloadManager.toErrorCode(ret);

        if (ret == 0) {
            // The MD5 check runs only when the package has an ICV; with an empty ICV, a successful
            // transfer is accepted as is.
            if (!StringUtils.isEmpty(updatePackage.getIcv())) {
                try {
                    md5 = Md5Utils.getFileMD5(new File(updatePackage.getFileSavePath()));
                    Logger.d("RsDownloadManager", "Path" + updatePackage.getFileSavePath() + "MD5: " + md5);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = 1606;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    errorCode = 1606;
                }
                // Lowercase substring test: it passes when the computed digest appears anywhere in
                // the lowercased ICV. If the digest computation threw, md5 stays null and this
                // branch is taken too.
                if (StringUtils.isEmpty(md5) || !updatePackage.getIcv().toLowerCase().contains(md5)) {
                    errorCode = 1606;
                    // A complete file would be taken as downloaded on the next try and fail again.
                    new File(updatePackage.getFileSavePath()).delete();
                }
            }
        }
        // A failed check also fails the task result, so handleResult calls onFailure(1606) even
        // though the transfer returned 0.
        if (errorCode == 1606) ret = 1606;
        // Every outcome is reported, including success, with either the mapped code or the
        // verification code.
        RsOtaAgent.getInstance().getReporter().report(contextRef.get(), updatePackage.getCorrelator(), updatePackage.getKey(), errorCode);
        return ret;

    }

    protected void handleResult(Integer result) {
        WakeLockUtil.releasePartialWakeLock();
        // Cleared for every result, pairing with the set in onPreExecute.
        mDownloadManager.downloading = false;
        // On success with a callback, the task marks the download end, saves the entity, runs the
        // install scheduler check and forceUpdate, and only then tells the callback. Without a
        // callback, none of these steps run.
        if (result == 0) {
            if (mDownloadManager.callback != null) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD_END);
                RsOtaManager.getInstance().updateDownloadEntity();
                InstallTimeScheduler.getInstance().isInstallNow();
                RsOtaManager.getInstance().forceUpdate();
                mDownloadManager.callback.onSuccess();
            }
        } else {
            if (mDownloadManager.callback != null) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                mDownloadManager.callback.onFailure(result);
            }
        }
        super.onPostExecute(result);
    }

    protected void handleProgress(Integer... values) {
        // values[0] is the state code; an unknown code gives null and falls through every branch.
        DownloadState state = DownloadState.valueOf(values[0]);
        if (DownloadState.DOWNLOAD_START == state) {
            //download start and publish start state by onPreExecute
        } else {
            if (DownloadState.DOWNLOAD_CANCEL == state) {
                if (mDownloadManager.callback != null) {
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    RsOtaManager.getInstance().updateDownloadEntity();
                    mDownloadManager.callback.onCancelled();
                }
            } else if (DownloadState.DOWNLOAD_LOADING == state) {
                // Saves the entity once per raised ready flag while the package is in progress
                // state, then clears ready so later loading events skip the save.
                if (updatePackage.getState() == RsFwUpdatePackage.DP_STATE_PROGRESS && mDownloadManager.ready) {
                    RsOtaManager.getInstance().updateDownloadEntity();
                    mDownloadManager.ready = false;
                }
                if (mDownloadManager.callback != null) {
                    // Total and current come from DownloadCallback.onLoading, already narrowed to
                    // int.
                    mDownloadManager.callback.onLoading(values[1], values[2]);
                }
            } else if (DownloadState.DOWNLOAD_PAUSE == state) {
                if (mDownloadManager.callback != null) {
                    RsOtaManager.getInstance().updateDownloadEntity();
                    mDownloadManager.callback.onPause();
                }
            } else if (DownloadState.DOWNLOAD_RESUME == state) {
                if (mDownloadManager.callback != null) {
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
                    RsOtaManager.getInstance().updateDownloadEntity();
                    mDownloadManager.callback.onResume();
                }
            } else if (DownloadState.DOWNLOAD_SUCCESS == state) {
                //DO NOT and publish success state by onPostExecute
            } else if (DownloadState.DOWNLOAD_FAILED == state) {
                //DO NOT and publish failed state by onPostExecute
            }
        }
    }

    // lets the download callback publish progress on this task
    void publishDownloadProgress(Integer... values) {
        // The values arrive at onProgressUpdate, and so at handleProgress, on the main thread.
        publishProgress(values);
    }

    //------------------async task extends ----------------------------------------------------------------

    @Override
    protected Integer doInBackground(Integer... integers) {
        return download(integers);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handleProgress(values);
    }

    @Override
    protected void onPreExecute() {
        // The wake lock taken here is released in handleResult.
        WakeLockUtil.acquirePartialWakelock(contextRef.get());
        if (mDownloadManager.callback != null) {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
            RsOtaManager.getInstance().updateDownloadEntity();
            mDownloadManager.callback.onStart();
        }
        // Set after the start callbacks run, and cleared again in handleResult.
        mDownloadManager.downloading = true;
    }
}

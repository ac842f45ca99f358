/*
 * Starts and controls firmware package downloads and the choice of download mode. download checks
 * the package and the downloading flag, sets the package's save path and hands the package to a
 * DownloadTask; pause, resume and cancel forward to RsHttpUtils' static download controls. The
 * mode is an int in shared preferences: startPdlService reads it to decide whether to start the
 * PcdnManager "down" service, and stopPdlService resets it to normal.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.edge.pcdn.PcdnManager;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.PreferenceUtil;
import com.quatelix.ota.https.RsHttpUtils;

public class RsDownloadManager {
    private static final String TAG = "RsDownloadManager";

    public static final String FW_DL_TYPE = "fw_dl_type";

    /**
     * Package-private, like downloading and ready, so code in this package can reach them;
     * download only reads downloading.
     */
    RsDownloadRequestCallback callback = null;
    boolean downloading = false;
    boolean ready = true;

    /**
     * The synchronized methods share the instance lock, so this read waits while a download call
     * is in progress.
     */
    public synchronized boolean isDownloading() {
        return downloading;
    }

    public synchronized void pauseDownload() {
        RsHttpUtils.pauseHttpDownload();
    }

    public synchronized void resumeDownload() {
        RsHttpUtils.resumeHttpDownload();
    }

    public synchronized void cancelDownload() {
        RsHttpUtils.exitHttpDownload();
    }

    public void setDownloadRequestCallback(RsDownloadRequestCallback callback) {
        this.callback = callback;
    }


    /**
     * Maps a code from the HTTP layer to an error code: 0 gives 1601, 13 gives 1602, 19 gives 1603
     * and every other value gives 1604.
     */
    int toErrorCode(int httpcode) {
        int errorCode;
        if (0 == httpcode) {
            errorCode = 1601;
        } else if (19 == httpcode) {
            errorCode = 1603;
        } else if (13 == httpcode) {
            errorCode = 1602;
        } else {
            errorCode = 1604;
        }
        return errorCode;
    }

    private String buildSavePath(RsFwUpdatePackage info) {
        String upDownloadPath = RsOtaAgent.getInstance().getUpdateConfig().getUPDownloadPath();
        // Example: path "/sdcard/ota" and key "k1" give "/sdcard/ota/k1.zip"; a path that already
        // ends in a slash gets no second one.
        if (!upDownloadPath.endsWith("/")) {
            upDownloadPath += "/";
        }
        String fwSavePath = upDownloadPath + info.getKey() + ".zip";
        return fwSavePath;
    }

    public synchronized int download(Context context, RsFwUpdatePackage info) {
        // The loop body runs once; it returns 14 for a null or invalid package, -1 while a
        // download is running, and 0 once the task is started, not when the download finishes.
        do {
            if (null == info || !info.isDataValid()) {
                Logger.w(TAG, "update package is not valid");
                return 14;
            }
            if (downloading) {
                Logger.w(TAG, "download failed as running!");
                return -1;
            }

            // start http download task
            String fileSavePath = buildSavePath(info);
            // The path is set on the package before the task is created, and the task receives
            // that same package.
            info.setFileSavePath(fileSavePath);

            Logger.i(TAG,info.getFileSavePath());
            DownloadTask task = new DownloadTask(this,context,info);
            task.execute();
        } while (false);

        return 0;
    }

     public int getFwDlType(Context context) {
            // Defaults to 1, normal download, when no mode has been saved.
            int type = PreferenceUtil.getInt(context, FW_DL_TYPE, 1);
            return type;
        }

         /**
          *下载方式设置（普通下载和P2P下载设置的接口封装）
          * @Context  Application 上下文，type= 2 为P2P下载，1 为普通下载
            */
          public void setFwDlType(Context context, int type) {
               PreferenceUtil.putInt(context, FW_DL_TYPE, type);
                 }

         //启动调度器服务
        public void startPdlService(Context context) //开始P2P方式下载
        {
                // Any mode other than 2 only logs, and the service is not started.
                if(this.getFwDlType(context) == 2)//如果当前是P2P模式，去申请调度器服务。
                        {
                        int ret = PcdnManager.start(
                                          context,
                                          "down",
                                          "YOUR_PCDN_TOKEN",
                                          null,
                                          "1",
                                          null
                                         );
                            Logger.w(TAG,"start pdl ser ret:"+ret);
                         }
                     else
                        {
                           Logger.w(TAG,"init finish,normal dl mode..");
                      }
          }



    //停止调度器服务
    public void stopPdlService(Context context) {
           // Stops the "down" service whatever the current mode is, then stores mode 1 so a later
           // startPdlService does not start it again.
           int stopret = PcdnManager.stop("down");
          Logger.w(TAG, "stop pdl ser ret:" + stopret);
          this.setFwDlType(context, 1);
         }


}

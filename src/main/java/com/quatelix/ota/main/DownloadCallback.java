/*
 * Turns download events into Integer arrays whose first element is a DownloadState code and passes
 * them to DownloadTask.publishDownloadProgress, so they reach handleProgress on the main thread;
 * loading events add total and current after the code.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.callback.RsDownloadRequestCallback;

class DownloadCallback extends RsDownloadRequestCallback {

    final DownloadTask mDownloadTask;

    DownloadCallback(DownloadTask mDownloadTask) {
        this.mDownloadTask = mDownloadTask;
    }

    @Override
    public void onStart() {
        Integer[] integers = {DownloadState.DOWNLOAD_START.value()};
        mDownloadTask.publishDownloadProgress(integers);
    }

    @Override
    public void onLoading(long total, long current) {
        // Sizes are cast to int to fit the Integer array; handleProgress reads them back as
        // values[1] and values[2].
        Integer[] integers = {DownloadState.DOWNLOAD_LOADING.value(), (int) total, (int) current};
        mDownloadTask.publishDownloadProgress(integers);
    }

    /**
     * Left empty because the final outcome reaches DownloadTask through the return value of
     * download and then handleResult.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int result) {
    }

    @Override
    public void onPause() {
        mDownloadTask.publishDownloadProgress(DownloadState.DOWNLOAD_PAUSE.value());
    }

    @Override
    public void onCancelled() {
        Integer[] integers = {DownloadState.DOWNLOAD_CANCEL.value()};
        mDownloadTask.publishDownloadProgress(integers);
    }

    @Override
    public void onResume() {
        Integer[] integers = {DownloadState.DOWNLOAD_RESUME.value()};
        mDownloadTask.publishDownloadProgress(integers);
    }
}

package com.quatelix.ota.callback;

/**
 * Receives the state of a firmware download. onFailure gets the download result code.
 */
public abstract class RsDownloadRequestCallback {

    public RsDownloadRequestCallback() {
    }

    public abstract void onStart();

    /**
     * Progress in bytes, called as (total, current): the package size first, then the bytes
     * already in the file.
     */
    public abstract void onLoading(long total, long current);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onCancelled();

    public abstract void onSuccess();

    public abstract void onFailure(int error);
}

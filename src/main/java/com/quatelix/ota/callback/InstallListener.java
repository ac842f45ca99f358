/*
 * Receives install events: start, progress with status, success, success needing reboot, failure,
 * and errors with a code.
 */
package com.quatelix.ota.callback;

public interface InstallListener {
    void onStart();

    void onProgress(float progress, int status);

    void onInstallSuccess();

    void onInstallFailure();

    void onInstallSuccessNeedReboot();

    void onFailure(int errorCode);
}

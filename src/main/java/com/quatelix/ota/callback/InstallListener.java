package com.quatelix.ota.callback;

public interface InstallListener {
    void onStart();

    void onProgress(float f, int i);

    void onInstallSuccess();

    void onInstallFailure();

    void onInstallSuccessNeedReboot();

    void onFailure(int i);
}

package com.quatelix.ota.callback;

import com.quatelix.ota.main.RsFwUpdatePackage;

/**
 * Receives the result of an update check. onSuccess also comes with a package that is not valid
 * when the server has no update; onFailure gets 905 (no network) or -1.
 */
public abstract class RsCheckRequestCallback {

    public RsCheckRequestCallback() {
    }

    public abstract void onStart();

    public abstract void onLoading();

    public abstract void onSuccess(RsFwUpdatePackage updatePackage);

    public abstract void onFailure(int error);

    public abstract void onCancelled();
}

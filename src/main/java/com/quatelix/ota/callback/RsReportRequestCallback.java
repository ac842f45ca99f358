package com.quatelix.ota.callback;

/**
 * Receives the result of a report to the server. onReporting is called when a report starts and
 * does nothing unless overridden.
 */
public abstract class RsReportRequestCallback {

    public RsReportRequestCallback() {
    }

    public void onReporting() {
    }

    public abstract void onSuccess();

    public abstract void onFailure(int error);
}

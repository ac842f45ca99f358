/*
 * Starts result reports one at a time, each on a new ReportTask that clears the busy flag when it
 * finishes.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.common.Logger;

public class ReportManager {

    private static final String TAG = "RsReportManager";

    RsReportRequestCallback callback = null;
    boolean reporting = false;


    public void report(Context context, String correlator, String key, int errorCode) {
        // While a report runs, further calls are dropped rather than queued.
        if (reporting) {
            Logger.w(TAG, "last report has not finished!");
            return;
        }

        reporting = true;
        Logger.d(TAG, "reportImmediately");
        if (callback != null) {
            // onReporting fires before the task is started.
            callback.onReporting();
        }
        new ReportTask(this, context, correlator, key, errorCode).execute();
    }

    public void setReportRequestCallback(RsReportRequestCallback callback) {
        this.callback = callback;
    }
}

/*
 * Sends one result report with a correlator, key and code on a background AsyncTask.
 * doInBackground calls OtaSession.syncReport. onPostExecute clears the manager's reporting flag,
 * applies a changed server check interval on success, and passes the outcome to the manager's
 * callback.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.os.AsyncTask;

import com.quatelix.ota.https.OtaSession;

import java.lang.ref.WeakReference;

class ReportTask extends AsyncTask<Void, Void, Boolean> {

    final ReportManager mReportManager;
    WeakReference<Context> contextRef = null;
    String correlator = null;
    String key = null;
    /**
     * The constructor replaces this default.
     */
    int code = 1602;

    ReportTask(ReportManager mReportManager, Context context, String correlator, String key, int code) {
        super();
        this.mReportManager = mReportManager;
        contextRef = new WeakReference<Context>(context);
        this.correlator = correlator;
        this.key = key;
        this.code = code;
    }

    protected Boolean syncReport(Void... voids) {
        boolean ret = false;
        // contextRef is always set by the constructor, but get() may return null and is passed on
        // as is.
        if (contextRef != null) {
            ret = OtaSession.syncReport(contextRef.get(), correlator, key, code);
        }
        return ret;
    }

    protected void handleReportResult(Boolean result) {
        // Cleared first, so the early return below still lets the next report start.
        mReportManager.reporting = false;
        if (result) {
            Context context = (contextRef != null) ? contextRef.get() : null;
            // If the context is gone, the method returns before the callback is told, even on
            // success.
            if (context == null) {
                return;
            }

            int lastInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
            int nextInterval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
            // For example, last 60 and next 30 stores 30, cancels the current auto check and
            // schedules it again; equal values leave the schedule alone.
            if (lastInterval != nextInterval) {
                RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context, nextInterval);
                RsOtaAgent.getInstance().getChecker().cancelAutoCheck(context);
                RsOtaAgent.getInstance().getChecker().autoCheck(context);
            }
        }

        if (mReportManager.callback != null) {
            if (result) {
                mReportManager.callback.onSuccess();
            } else {
                // Any failure reaches the callback as -1.
                mReportManager.callback.onFailure(-1);
            }
        }
        super.onPostExecute(result);
    }

    //------------------async task extends ----------------------------------------------------------------

    @Override
    protected Boolean doInBackground(Void... voids) {
        return syncReport(voids);

    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleReportResult(result);
    }
}

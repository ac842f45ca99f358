/*
 * Runs one update check off the main thread for RsCheckManager: doInBackground asks OtaSession for
 * a new version, then onPostExecute on the main thread moves the UI stage, reports through the
 * owner's callback and, when the server changed its check interval, reschedules the owner's
 * auto-check alarm. The task reads and then clears the owner's checking and cancelled flags, which
 * checkImmediately sets and cancelCheck may raise while the task runs. Every path through
 * onPostExecute ends with both flags false, so the next checkImmediately can start a new task.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.os.AsyncTask;

import com.quatelix.ota.https.OtaSession;
import com.quatelix.ota.https.RsNetStateHelpers;

import java.lang.ref.WeakReference;

class CheckTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Manager that started this task; onPostExecute uses its callback, its flags and its alarm
     * scheduling.
     */
    final RsCheckManager owner;
    /**
     * Held weakly so a pending check does not keep the context alive; if the context has been
     * collected, onPostExecute only clears the owner's flags, without any callback.
     */
    WeakReference<Context> contextRef = null;
    /**
     * Set by doInBackground and read by onPostExecute; stays null when the session returns
     * nothing, which makes the result false.
     */
    RsFwUpdatePackage updatePackage = null;

    CheckTask(RsCheckManager manager,Context context){
        super();
        this.owner = manager;
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (null != contextRef) {
            // The weak reference may already be cleared here, so the session call can receive a
            // null context.
            updatePackage = OtaSession.syncNewVersion(contextRef.get());
        }
        return (updatePackage != null);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Context context = null;
        if (null != contextRef) {
            context = contextRef.get();
        }
        if (null == context) {
            owner.checking = false;
            owner.cancelled = false;
            return ;
        }

        // Without a callback there is no stage change, entity update or interval refresh; only the
        // flags are cleared below.
        if (null != owner.callback) {
            if (result) {
                if (updatePackage.isDataValid()) {
                    // A valid package is accepted only while the UI is in a check stage; from any
                    // other stage it is reported as failure -1 and the method returns early, which
                    // skips the interval refresh.
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK ||
                        RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK_END)
                    {
                        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                        }
                        RsOtaManager.getInstance().updateEntity(updatePackage);
                    } else {
                        owner.callback.onFailure(-1);
                        owner.checking = false;
                        owner.cancelled = false;
                        return ;
                    }
                } else {
                    // A package that is returned but not valid still counts as success: the stage
                    // drops from CHECK back to IDLE and onSuccess receives that package.
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                }
                owner.callback.onSuccess(updatePackage);
                RsUserData.getInstance().setLastError(0);
                // Example: a last interval of 60 and a next interval of 120 differ, so 120 is
                // stored and the alarm is cancelled and rescheduled; cancelling first clears the
                // stored last check time, so the new alarm first fires 120 minutes from now.
                int lastInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
                int nextInterval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
                if(lastInterval != nextInterval){
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context, nextInterval);
                    owner.cancelAutoCheck(context);
                    owner.autoCheck(context);
                }
            } else {
                // A cancelled check also ends with a false result, so the cancelled flag is tested
                // before network state; this reports onCancelled instead of an error.
                if (owner.cancelled) {
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                    owner.callback.onCancelled();
                } else if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context))  {
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                    RsUserData.getInstance().setLastError(905);
                    owner.callback.onFailure(905);
                } else {
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                    RsUserData.getInstance().setLastError(-1);
                    owner.callback.onFailure(-1);
                }
            }
        }

        owner.checking = false;
        owner.cancelled = false;

        super.onPostExecute(result);
    }
}

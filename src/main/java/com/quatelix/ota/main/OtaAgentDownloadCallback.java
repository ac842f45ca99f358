/*
 * Maps each download event to a package state. Loading sets progress, success sets succeeded,
 * failure sets failed and pause sets paused. Cancel resets the state to idle and deletes the saved
 * file. Start and resume change no state. A null updatePackage skips the state change, and for
 * loading and success it also stops the event from being forwarded.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.OtaUtils;

/**
 * Callback
 * tracks the agent's update package state on download start,downloading,done,failed,cancel
 * and forwards each event to the agent's download callback
 */

class OtaAgentDownloadCallback extends RsDownloadRequestCallback {

    final RsOtaAgent agent;

    OtaAgentDownloadCallback(RsOtaAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onStart() {
        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onStart();
        }
    }

    @Override
    public void onLoading(long total, long current) {
        //firmware no download ,so return , not allow next to invoke
        if (agent.updatePackage == null) return;

        // Set on every loading event, not only the first.
        agent.updatePackage.setState(RsFwUpdatePackage.DP_STATE_PROGRESS);
        Logger.v("RsOtaAgent", "onloading:" + total + "," + current);
        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onLoading(total, current);
        }
    }

    @Override
    public void onSuccess() {
        Logger.d("RsOtaAgent", "download success");

        // Both the agent context and the package are required; if either is missing, the success
        // is neither recorded nor forwarded.
        if (RsOtaAgent.mContext == null || agent.updatePackage == null) return;

        agent.updatePackage.setState(RsFwUpdatePackage.DP_STATE_SUCCEED);
        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onSuccess();
        }
    }

    @Override
    public void onFailure(int errorCode) {

        Logger.d("RsOtaAgent", "download failed as " + errorCode);
        // The failure is forwarded even without a package, so the listener still gets the error
        // code.
        if (agent.updatePackage != null) {
            agent.updatePackage.setState(RsFwUpdatePackage.DP_STATE_FAILED);
        }

        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onFailure(errorCode);
        }
    }

    @Override
    public void onCancelled() {

        Logger.d("RsOtaAgent", "download has cancel");

        if (agent.updatePackage != null) {
            agent.updatePackage.setState(RsFwUpdatePackage.STATE_IDLE);
            // The partial file at the save path is removed together with the state reset.
            OtaUtils.deleteFile(agent.updatePackage.getFileSavePath());
        }

        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onCancelled();
        }

    }

    @Override
    public void onPause() {
        Logger.d("RsOtaAgent", "download has paused");
        if (agent.updatePackage != null) {
            agent.updatePackage.setState(RsFwUpdatePackage.DP_STATE_PAUSED);
        }
        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onPause();
        }
    }

    @Override
    public void onResume() {
        // Only forwarded: the package keeps its previous state, for example paused, until the next
        // loading event sets progress.
        Logger.d("RsOtaAgent", "download has resumed");
        if (agent.downloadRequestCallback != null) {
            agent.downloadRequestCallback.onResume();
        }
    }
}

/*
 * Handles report results for the install manager. On success it clears the stored install message
 * when RsUserData says a report is needed. A failure is only logged, so the message is kept.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.common.Logger;

class ReportCallback extends RsReportRequestCallback {

    final RsInstallManger mInstallManager;

    ReportCallback(RsInstallManger installManager) {
        this.mInstallManager = installManager;

    }

    @Override
    public void onSuccess() {

        Logger.d("RsInstallManger", "RsReportListener onSuccess :" + RsUserData.getInstance().getNeedReport());
        if (RsUserData.getInstance().getNeedReport()) {
            mInstallManager.clearInstallMsg();
        }
    }

    @Override
    public void onFailure(int result) {
        Logger.d("RsInstallManger", "RsReportListener onFailure : " + result);

    }
}

/*
 * Asks the server for the watch's status and forwards the status, id and SIM fields to the
 * application-wide state observer.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.status.StatusGetRepo
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun statusForMessage() {
    val flowable = FlowableFactory.getFlowable("/v2/watch/status/get", null, null)
    val status = XPHttpServiceExecutor.execute(null, null, flowable)
    // Replies of any other type leave the observer untouched.
    if (status is StatusGetRepo) {
        BaseApplication.stateObserver.onActiveChange(
            status.data.status,
            status.data.id,
            status.data.sim
        )
    }
}

/*
 * Reports the end of tracking by sending status 2 to the same endpoint that the start uses; this
 * function does not change Position.mTrackingStarted.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun Position.Companion.gpsTrackingStop(code: String?) {
    val req = LocationTrackingStatusReq(2)
    XPHttpServiceExecutor.execute(
        code,
        req,
        FlowableFactory.getFlowable("/v2/location/tracking/status", req, code)
    )
}

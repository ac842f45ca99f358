/*
 * Reports the start of tracking by sending status 1 to the tracking status endpoint, then sets
 * Position.mTrackingStarted.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun Position.Companion.gpsTrackingStart(code: String?) {
    val req = LocationTrackingStatusReq(1)
    XPHttpServiceExecutor.execute(
        code,
        req,
        FlowableFactory.getFlowable("/v2/location/tracking/status", req, code)
    ) as BaseResponse
    // The flag is set only after the request returns and its result casts to BaseResponse; a throw
    // leaves the flag unchanged.
    Position.mTrackingStarted = true
}

/*
 * Top-level form of the stop report that needs no Position.Companion. It sends status 2 to the
 * tracking status endpoint and uses the push message code as the request code.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun gpsTrackingStopForPush(messageCode: String?) {
    // Same stop request as gpsTrackingStop, but the code is passed directly.
    val req = LocationTrackingStatusReq(2)
    XPHttpServiceExecutor.execute(
        messageCode,
        req,
        FlowableFactory.getFlowable("/v2/location/tracking/status", req, messageCode)
    )
}

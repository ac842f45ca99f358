package com.telvanex.commonservice.modules.service.position

import android.os.Message

import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun Position.gpsTrackingStart(msg: Message) {
    val req = LocationTrackingStatusReq(1)
    // msg.obj must be a String or null; any other type makes this cast throw.
    val code: String? = msg.obj as String?
    XPHttpServiceExecutor.execute(
        code,
        req,
        FlowableFactory.getFlowable("/v2/location/tracking/status", req, code)
    ) as BaseResponse
    // Set only after the request returns and casts to BaseResponse; a thrown error leaves the flag
    // unchanged.
    Position.mTrackingStarted = true
}

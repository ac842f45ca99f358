package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.service.position.Position

/**
 * The status comes from the static Position.mPositionMode at call time, not from the message, so
 * it reflects whatever mode is stored there.
 */
suspend fun setLocationTrackingStatus(msg: BaseMessage<*>) {
    // Status 1 when position mode is MODE_START_TRACKING, otherwise status 2
    val request = LocationTrackingStatusReq(
        status = if (Position.mPositionMode == Position.MODE_START_TRACKING) 1 else 2
    )
    val pushId = msg.data!!.xpPushId
    XPHttpServiceExecutor.execute(
        pushId,
        request,
        FlowableFactory.getFlowable(
            "/v2/location/tracking/status",
            request, pushId
        )
    )
}

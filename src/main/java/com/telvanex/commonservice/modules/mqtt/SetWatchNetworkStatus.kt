package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun setWatchNetworkStatus(msg: BaseMessage<*>) {
    // There is no request body: null is passed both as the request and as the flowable payload.
    XPHttpServiceExecutor.execute(
        msg.data!!.xpPushId,
        null,
        FlowableFactory.getFlowable(
            "/v2/watch/network/status/set",
            null, msg.data!!.xpPushId
        )
    )
}

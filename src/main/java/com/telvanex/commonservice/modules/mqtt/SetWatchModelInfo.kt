package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.Config
import com.telvanex.commonservice.model.http.SetWatchModelInfoReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

/**
 * Throws NullPointerException when msg.data is null. The same push id goes to both the executor
 * and the flowable.
 */
suspend fun setWatchModelInfo(msg: BaseMessage<*>) {
    val pushId = msg.data!!.xpPushId
    val request = SetWatchModelInfoReq(
        Config.MODEL, Config.DEVICE_ATTRIBUTE, Config.DEVICE_TYPE
    )
    XPHttpServiceExecutor.execute(
        pushId,
        request,
        FlowableFactory.getFlowable(
            "/v2/etc/watch/model/set",
            request, pushId
        )
    )
}

/*
 * Replies to a pushed message by sending the watch's current activation flag, read from
 * WatchStateChangeImpl, to the status-info endpoint.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.status.StatusInfoReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun statusInfoForMessage(msg: BaseMessage<*>) {
    val pushId = msg.data!!.xpPushId
    // Read once at call time, so a later activation change is not sent.
    val status = StatusInfoReq(WatchStateChangeImpl.watchBaseInfo.activated)
    val flowable = FlowableFactory.getFlowable("/v2/watch/status/info", status, pushId)
    XPHttpServiceExecutor.execute(pushId, status, flowable)
}

/*
 * Fetches the watch's temperature threshold over HTTP in reply to a pushed message and only logs
 * the result; nothing is stored or applied.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

suspend fun getTempThresholdForMessage(msg: BaseMessage<*>) {
    // Throws if the message carries no data.
    val pushId = msg.data!!.xpPushId
    val flowable = FlowableFactory.getFlowable("/v2/watch/temperature/threshold/get", null, pushId)
    val tempInfo = XPHttpServiceExecutor.execute(pushId, null, flowable)
    Logger.d("tempCtrl", "get temp ctrl threshold : ${tempInfo}")
}

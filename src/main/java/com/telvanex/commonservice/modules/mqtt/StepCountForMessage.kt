/*
 * Answers a pushed message by reading the current step count from the database and uploading it
 * with a timestamp.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.step.StepCountReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun stepCountForMessage(msg: BaseMessage<*>) {
    // Awaited at once, so this function suspends until the count is read.
    val stepCount = GlobalScope.async {
        DatabaseManager.queryCurrentStep()
    }.await()
    // Milliseconds to whole seconds: 1234567 ms becomes 1234.
    val now = System.currentTimeMillis() / 1000
    val request = StepCountReq(stepCount, tm = now)
    val pushId = msg.data!!.xpPushId
    val flowable = FlowableFactory.getFlowable("/v2/step/count", request, pushId)
    XPHttpServiceExecutor.execute(pushId, request, flowable)
}

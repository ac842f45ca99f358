/*
 * Reports a factory reset to the server via the Retrofit service, then resets the watch locally.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.WatchPowerHelper

suspend fun resetForMessage(msg: BaseMessage<*>) {
    val apiService = RetrofitFactory.retrofit()
    val flowable = apiService.factoryRest(msg.data!!.xpPushId).flowable
    XPHttpServiceExecutor.execute(msg.data!!.xpPushId, null, flowable)
    // Reached after execute returns, whatever its result.
    WatchPowerHelper.doReset()
}

/*
 * Sends a power-set request with a fixed true value, independent of any incoming message, so no
 * push id accompanies it.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.power.PowerSetReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun powerSetForMessage() {
    val power = PowerSetReq(true)
    val flowable = FlowableFactory.getFlowable("/v2/watch/power/set", power, null)
    XPHttpServiceExecutor.execute(null, power, flowable)
}

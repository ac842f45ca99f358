/*
 * Sends a batch of positions to /v2/location/multi with no push id through the shared HTTP
 * executor, then calls refreshXCoin on the Position.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.MultiPositionReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun Position.processMultiplePositionsRequest(positions: MultiPositionReq) {
    val factory = FlowableFactory.getFlowable("/v2/location/multi", positions, null)
    XPHttpServiceExecutor.execute(null, positions, factory)
    refreshXCoin()
}

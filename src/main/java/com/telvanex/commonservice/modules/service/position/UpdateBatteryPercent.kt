/*
 * Sends the battery level as a string, with the charging state and battery temperature from
 * WatchStateChangeImpl.watchBaseInfo, to the battery percent endpoint.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.PercentReq
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun Position.updateBatteryPercent(nowBattery: Int) {
    val req = PercentReq(
        nowBattery.toString(),
        WatchStateChangeImpl.watchBaseInfo.isCharging,
        WatchStateChangeImpl.watchBaseInfo.batteryTemp.toString(),
        WatchStateChangeImpl.watchBaseInfo.tempStatus
    )
    // The request carries no message code: null goes both to the executor and to the flowable.
    XPHttpServiceExecutor.execute(
        null,
        req,
        FlowableFactory.getFlowable("/v2/battery/percent", req, null)
    )
}

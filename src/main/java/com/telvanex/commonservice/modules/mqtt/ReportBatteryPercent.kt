package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.PercentReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun reportBatteryPercent(msg: BaseMessage<*>) {
    // Each field is read from WatchStateChangeImpl.watchBaseInfo at call time. Battery level and
    // temperature are sent as strings via toString().
    val request = PercentReq(
        WatchStateChangeImpl.watchBaseInfo.battery.toString(),
        WatchStateChangeImpl.watchBaseInfo.isCharging,
        WatchStateChangeImpl.watchBaseInfo.batteryTemp.toString(),
        WatchStateChangeImpl.watchBaseInfo.tempStatus
    )
    XPHttpServiceExecutor.execute(
        msg.data!!.xpPushId,
        request,
        FlowableFactory.getFlowable(
            "/v2/battery/percent",
            request, msg.data!!.xpPushId
        )
    )
}

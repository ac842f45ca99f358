package com.telvanex.commonservice.modules.mqtt

import android.os.Build
import com.telvanex.commonservice.model.http.etc.FirmwareVersionReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun requestFirmwareVersion(msg: BaseMessage<*>) {
    // Build.ID is sent as the firmware version. A null msg.data throws before execute is called.
    val firmwareVersionReq = FirmwareVersionReq(Build.ID)
    XPHttpServiceExecutor.execute(
        msg.data!!.xpPushId,
        firmwareVersionReq,
        FlowableFactory.getFlowable(
            "/v2/etc/watch/firmware/version",
            firmwareVersionReq,
            msg.data!!.xpPushId
        )
    )
}

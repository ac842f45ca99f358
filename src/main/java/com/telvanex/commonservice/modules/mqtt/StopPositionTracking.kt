package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.service.position.Position

fun stopPositionTracking(msg: BaseMessage<*>) {
    // Each call creates a new Position and passes MODE_STOP_TRACKING with the push id.
    Position().executePosition(msg.data!!.xpPushId, Position.MODE_STOP_TRACKING)
}

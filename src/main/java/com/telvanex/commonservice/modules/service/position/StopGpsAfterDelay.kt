/*
 * Waits delayTime seconds in one-second steps, then posts MSG_GPS_STOP to the handler and cancels
 * the position job stored in Position.mJob.
 */
package com.telvanex.commonservice.modules.service.position

import android.os.Message

import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.delay

suspend fun Position.stopGpsAfterDelay(
    delayTime: Int,
    operateMode: Int,
    mMsgCode: String?
) {
    Logger.d("executePosition", "getGpsLocationInfo before delay")
    var count = 0
    // Wait one second at a time until delayTime seconds have passed
    do {
        count += 1
        delay(1000)
    } while (count < delayTime)
    val msg = Message()
    msg.what = Position.MSG_GPS_STOP
    msg.arg1 = if (operateMode == Position.MODE_ONCE) {
        1
    } else {
        0
    }
    if (mMsgCode != null) {
        msg.obj = mMsgCode
    }
    // When handler is null, the message is not sent.
    handler?.sendMessage(msg)
    val job = Position.mJob
    if (job != null) {
        if (!job.isCancelled || !job.isCompleted) {
            job.cancel()
            Position.mJob = null
        }
    }
    Logger.d("executePosition", "getGpsLocationInfo stop after delay")
}

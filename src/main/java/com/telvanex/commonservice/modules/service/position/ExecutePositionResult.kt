/*
 * Decides, after a positioning attempt has gathered its inputs, whether to upload a location, a
 * step count or nothing, and then closes out the attempt. executePositionResult merges an optional
 * GPS fix with the awaited Wi-Fi access points and the first cell-tower group into one
 * CombainPositionReq, and hands it to the Position's reportPositionResult. Every path through it
 * ends in finishPositionResult. That call cancels a pending Position.timeOut and drops mJob, posts
 * MSG_GPS_STOP to the Position handler, records the last cid, step and report time, and then
 * advances or resets the shared static tracking state on Position.
 */
package com.telvanex.commonservice.modules.service.position

import android.os.Message

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.CombainPositionReq
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.model.http.step.StepCountReq
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.executePositionResult(
    position: Position,
    wifiAPs: Deferred<ArrayList<WifiAPs>>,
    cellInfo: HashMap<String, ArrayList<CellTowers>>?,
    pushId: String?,
    type: Int,
    now: Long,
    step: Int,
    cid: Int
) {
    // gps location for this mode, or null when there is none
    val gpsLocation = withContext(this@executePositionResult.coroutineContext) { fetchGpsLocation(type) }?.apply {
        // Battery, charging state and step are stamped on the fix only when one exists, because
        // apply is skipped on null.
        battery = WatchStateChangeImpl.watchBaseInfo.battery.toString()
        isCharging = WatchStateChangeImpl.watchBaseInfo.isCharging
        this.step = DatabaseManager.queryCurrentStep()
    }
    // This is set when GPS or the combined cell and Wi-Fi data is usable, and the GPS-count check
    // below can clear it again.
    var reportPosition = false

    // Suspends until the Wi-Fi scan result is ready; the same Deferred is also passed on to
    // reportPositionResult.
    val wifiInfo = wifiAPs.await()

    // The timestamp is in seconds since the epoch, and the location fields are filled in by the
    // checks below.
    val positionReq = CombainPositionReq(
        false,
        null,
        null,
        null,
        null,
        null,
        null,
        System.currentTimeMillis() / 1000,
        null,
        null,
        null,
        null,
        null,
        null,
        WatchStateChangeImpl.watchBaseInfo.battery.toString(),
        WatchStateChangeImpl.watchBaseInfo.isCharging,
        DatabaseManager.queryCurrentStep()
    )
    //check gps, wifi, cell
    if (gpsLocation != null) {
        positionReq.gps = true
        positionReq.lat = gpsLocation.lat
        positionReq.lng = gpsLocation.lng
        positionReq.rad = gpsLocation.rad

        reportPosition = true
        // Counts reports that used GPS; it goes back to zero whenever a report goes out without
        // GPS.
        position.gpsReportCount++
    } else {
        positionReq.gps = false
    }
    // Cell and Wi-Fi data are used only together, so both must be present. Only the first
    // radio-type key and its tower list are sent, and with several keys HashMap order decides
    // which one.
    if (cellInfo != null && wifiInfo.size > 0) {
        positionReq.radioType = cellInfo.keys.first()
        positionReq.cellTowers = cellInfo.values.first()
        positionReq.wifiAPs = wifiInfo
        reportPosition = true
    }
    // After at least two GPS reports, a round without GPS reports nothing and the count restarts.
    // For example, with a count of 2 and no fix, the cell and Wi-Fi data is dropped; at the next
    // non-GPS round the count is 0, so that data is sent.
    if (position.gpsReportCount > 1 && !positionReq.gps) {
        reportPosition = false
        position.gpsReportCount = 0
    }
    //report this position if find gps or wifi and cell key value
    if (reportPosition) {
        //upload gps, wifi, cell location
        position.reportPositionResult(
            pushId,
            positionReq,
            wifiAPs,
            cellInfo,
            type
        )
        if (!positionReq.gps) position.gpsReportCount = 0   // use cell or wifi position only
    } else if (type == Position.MODE_ONCE) {    //report step count
        // Steps go out at most once per hour. For example, a last report at 1,000,000 ms and now
        // at 4,600,000 ms gives 3,600,000, so they are sent.
        val stepInterval = now - WatchStateChangeImpl.watchBaseInfo.lastReportStepTime
        if (stepInterval >= 3600000) {  // one hour
            // tm is sent in seconds, while now is in milliseconds.
            val reqData = StepCountReq(step, tm = now / 1000)
            val flowable = FlowableFactory.getFlowable(
                "/v2/step/count",
                reqData,
                pushId
            )
            XPHttpServiceExecutor.execute(pushId, reqData, flowable)
            // The one-hour window restarts from now as soon as execute returns.
            WatchStateChangeImpl.watchBaseInfo.lastReportStepTime = now
            position.refreshXCoin()
            Logger.w("executePosition", "position mode once, no gps no wifi/cell, report steps")
        } else {
            Logger.w(
                "executePosition",
                "position mode once, no gps no wifi/cell, STEP_REPORT_TIME_THRESHOLD not reach, report nothing"
            )
        }
    } else {
        Logger.w("executePosition", "position mode tracking, no gps no wifi/cell, report nothing")
    }
    // Runs on every path, including when nothing was reported.
    finishPositionResult(position, pushId, type, step, cid)
}

private fun finishPositionResult(
    position: Position,
    pushId: String?,
    type: Int,
    step: Int,
    cid: Int
) {
    // Only a timeout that is still pending is cancelled, and then it is cleared.
    if (Position.timeOut != null && !Position.timeOut!!.isCancelled && !Position.timeOut!!.isCompleted) {
        Logger.d("executePosition", "mode once done timeout set: ${Position.timeOut.toString()}")
        Position.timeOut!!.cancel()
        Position.timeOut = null
    }
    // This runs inside mJob itself, so the job is let go, not cancelled: its loop then ends on the
    // cleared timeout and releases the wake lock.
    Position.mJob = null
    // The stop message carries the mode in arg1 and, when there is a push id, that id in obj.
    val msgFinish = Message()
    msgFinish.what = Position.MSG_GPS_STOP
    msgFinish.arg1 = type
    pushId?.let { msgFinish.obj = it }

    // With no handler, the stop message is not sent.
    position.handler?.sendMessage(msgFinish)

    BaseApplication.positionInfo.lastCID = cid
    BaseApplication.positionInfo.lastStep = step
    BaseApplication.positionInfo.lastReportTime = System.currentTimeMillis()
    // Tracking goes on in MODE_WAIT_TRACKING while mTrackingTimes is at most LIVE_TRACKING_LIMIT.
    // Past that limit, or in any other mode, the counter, mode, started flag and live-tracking
    // timer are all reset.
    if (Position.mPositionMode == Position.MODE_START_TRACKING) {
        if (Position.mTrackingTimes <= Position.LIVE_TRACKING_LIMIT) {
            Position.mPositionMode = Position.MODE_WAIT_TRACKING
        } else {
            // gpsTrackingStopForPush is not awaited, so the tracking state is reset right away.
            GlobalScope.launch {
                gpsTrackingStopForPush(pushId)
            }
            Position.mTrackingTimes = 0
            Position.mPositionMode = Position.MODE_UNKNOWN
            Position.mTrackingStarted = false
            // The timer tag is built from the stored mPushId, not from the pushId parameter.
            XPAlarmManager.cancelLiveTrackingTimer("tracking_" + Position.mPushId)
        }
    } else {
        Position.mTrackingTimes = 0
        Position.mPositionMode = Position.MODE_UNKNOWN
        Position.mTrackingStarted = false
        XPAlarmManager.cancelLiveTrackingTimer("tracking_" + Position.mPushId)
    }
}

/*
 * Decides whether and how to locate the watch for each push or scheduled request, then drives GPS,
 * timeouts and result reporting from that decision. executePosition is the entry point: it filters
 * out duplicate pushes, power saving, missing network or cell data and an unchanged cell, then
 * raises the shared mode, holds a timed wake lock, posts an init message to GpsHandler on the main
 * looper and starts a timeout job and a polling coroutine. The mode, tracking counters, push id,
 * jobs and wake lock live in the companion object, so every Position instance shares them, while
 * the batching list belongs to each instance. Mode values are ordered and updateMode only raises
 * them, except that START_TRACKING replaces WAIT_TRACKING; a STOP_TRACKING request resets the
 * state and sends the stop message.
 */
package com.telvanex.commonservice.modules.service.position

import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.http.BaseRequest
import com.telvanex.commonservice.model.http.etc.GetXCoinRepo
import com.telvanex.commonservice.model.http.location.CellLocationReq
import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.CombainPositionReq
import com.telvanex.commonservice.model.http.location.GpsLocationReq
import com.telvanex.commonservice.model.http.location.MultiPositionReq
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Position {

    companion object {
        const val TAG = "executePosition"
        private const val TAG_MODE = "$TAG-mode"
        private const val TAG_TRACKING = "$TAG-tracking"

        private const val MSG_GPS_INIT = 0
        internal const val MSG_GPS_STOP = 1

        /**
         * Modes are compared as numbers: updateMode keeps the highest, and a ONCE request is
         * dropped while mPositionMode is already ONCE or above, so WAIT_TRACKING (4) outranks
         * START_TRACKING (2) except where updateMode handles that pair itself.
         */
        const val MODE_UNKNOWN = 0
        const val MODE_ONCE = 1
        const val MODE_START_TRACKING = 2
        const val MODE_STOP_TRACKING = 3
        const val MODE_WAIT_TRACKING = 4

        /**
         * Bound on mTrackingTimes in updateMode: the live tracking timer is set again while the
         * count is at most this value and cancelled once it is above it.
         */
        internal const val LIVE_TRACKING_LIMIT: Int = 77

        /**
         * Shared by all instances; the getter and setter log each access, so every comparison in
         * executePosition and updateMode also writes a log line.
         */
        var mPositionMode: Int = MODE_UNKNOWN
            set(value) {
                Logger.d(TAG_MODE, "set mPositionMode: $field -> $value")
                field = value
            }
            get() {
                Logger.d(TAG_MODE, "get mPositionMode: $field")
                return field
            }

        /**
         * Polling coroutine started by executePosition; a new one is launched only while this is
         * null.
         */
        internal var mJob: Job? = null

        /**
         * Set once GpsHandler's START/TRACK publish has finished; a STOP_TRACKING request clears
         * it, so the next tracking session publishes START again.
         */
        internal var mTrackingStarted: Boolean = false
        /**
         * Counts START_TRACKING requests that arrive while the mode is WAIT_TRACKING; reset to 0
         * on STOP_TRACKING.
         */
        internal var mTrackingTimes: Int = 0
            set(value) {
                Logger.d(TAG_TRACKING, "set mTrackingTimes: $field -> $value")
                field = value
            }
            get() {
                Logger.d(TAG_TRACKING, "get mTrackingTimes: $field")
                return field
            }

        /**
         * Timeout job for the current GPS session; the polling loop keeps running while the job it
         * reads here is active.
         */
        internal var timeOut: Job? = null

        /**
         * Built once, when the companion is first used, from the application context, and shared
         * by all instances; executePosition acquires it with a timeout, and a stop request or the
         * end of the polling loop releases it.
         */
        private val mPm = BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        private val wakeLock = mPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Position:$TAG")

        /**
         * Push id of the latest request with any tracking_ prefix stripped; used for duplicate
         * checks, push result reports and the tracking_ timer tag.
         */
        internal var mPushId: String = ""
    }

    /**
     * Per-instance buffer of position requests; processMultiplePositions sends its contents as one
     * batch once it holds five.
     */
    private val multiplePositions: ArrayList<CombainPositionReq> = arrayListOf()

    @Volatile
    private var preSent = 0

    /**
     * Runs on the main looper, so GPS start and stop happen on the main thread in posting order;
     * mode is fixed at construction and decides whether START is published and how initGps starts.
     */
    class GpsHandler(val mode: Int) : Handler(BaseApplication.globalContext.mainLooper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_GPS_INIT -> {
                    if (mode == MODE_START_TRACKING && !mTrackingStarted) {
                        // obj is read before the launch: the looper recycles msg once this returns.
                        val pushId = msg.obj as String?
                        GlobalScope.launch {
                            publishGpsStart(pushId, LocationStatus.START, LocationStatus.TRACK)
                            // Set only after publishGpsStart returns inside the coroutine, by
                            // which time handleMessage has already gone on to initGps.
                            mTrackingStarted = true
                        }
                    }
                    GpsManager.initGps(mode)
                }
                MSG_GPS_STOP -> {
                    Logger.d(TAG, "MSG_GPS_STOP")
                    // executePosition always puts STOP_TRACKING in arg1 for this message, so a
                    // stop coming from there always publishes STOP.
                    if (msg.arg1 == MODE_STOP_TRACKING) {
                        val pushId = msg.obj as String?
                        GlobalScope.launch {
                            publishGpsStart(pushId, LocationStatus.STOP)
                        }
                    }
                    GpsManager.stopGps()
                }
            }
            super.handleMessage(msg)
        }
    }

    internal var handler: GpsHandler? = null

    internal var gpsReportCount: Int = 0

    /**
     * Runs synchronously only up to posting handler messages and launching coroutines; the network
     * work, reporting and the delayed GPS stop all happen later, on the handler or in GlobalScope.
     */
    fun executePosition(pushId: String?, mode: Int) {
        Logger.d(TAG, "begin executePosition $mode")
        if (pushId != null) {
            Logger.d(TAG, "pushId: $pushId")
        }

        // A repeated non-tracking push id is ignored, while tracking ids never count as
        // duplicates. Example: with mPushId "abc", pushId "abc" returns here, but "tracking_abc"
        // goes on.
        if (mPushId != "" && mPushId == pushId && !pushId!!.startsWith("tracking_")) {
            Logger.d(TAG, "duplicate pushId donot handle")
            return
        }

        // For a tracking id, keeps the part after the last underscore; any other id is kept as it
        // is, and a null pushId gives an empty string. Example: "tracking_ab_12" becomes "12".
        mPushId = pushId?.let {id ->
            id.takeIf { id.startsWith("tracking_") }?.run { id.split("_").last() } ?: id
        } ?: ""
        Logger.d(TAG, "pushId222: $mPushId")

        // The handler is built with this call's mode; a later call with another mode gets a new
        // one, so GPS is initialised in the mode asked for.
        if (handler?.mode != mode)
            handler = GpsHandler(mode)

        // Stop path: runs whatever the current mode is, resets the shared state and skips the
        // power, network and cell checks of the other branch.
        if (mode == MODE_STOP_TRACKING) {
            // Cancelling and clearing the timeout keeps the delayed stop job from running after
            // this stop, and the polling loop sees null and exits after its current result.
            timeOut?.run {
                if (!isCancelled && !isCompleted) {
                    cancel()
                    timeOut = null
                }
            }
            val msg = Message()
            msg.what = MSG_GPS_STOP
            msg.arg1 = mode
            if (pushId != null)
                msg.obj = pushId
            handler?.sendMessage(msg)
            mTrackingTimes = 0
            mPositionMode = MODE_UNKNOWN
            mTrackingStarted = false

            // Built from the stripped mPushId, so "tracking_abc" gives back the tag
            // "tracking_abc", but "tracking_a_b" gives "tracking_b".
            XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")
            if (wakeLock.isHeld) {
                Logger.d(TAG, "wl release")
                wakeLock.release()
            }
        } else {
            // skip positioning while the watch is in power saving mode
            if (Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "powerSavingMode", 0) > 1) {
                Logger.w(TAG, "now in power Saving Mode, return")
                return
            }

            Logger.d(TAG, "positioning : $mPositionMode; mode: $mode")
            // if we are in the real position, then we should not do other position
            if (mode == MODE_ONCE && mPositionMode >= mode) {
                if (mPushId.isNotEmpty()) {
                    XPHttpServiceExecutor.reportPushResult(mPushId)
                }
                Logger.w(TAG, "another higher priority positioning is currently underway, return")
                return
            }

            // if no network, then we also return
            if (WatchStateChangeImpl.watchBaseInfo.networkType == NetworkType.NETWORK_NO) {
                Logger.w(TAG, "no network, return")
                // Tracking requests still raise the mode, so the next tracking timer is scheduled;
                // a ONCE request changes nothing.
                if (mode != MODE_ONCE)
                    updateMode(mode)

                return
            }

            val currentStep = DatabaseManager.queryCurrentStep()
            val cellInfo = CellManager.getCellInfo()
            if (cellInfo == null) {
                Logger.w(TAG, "no cellInfo, return")
                if (mode != MODE_ONCE)
                    updateMode(mode)

                return
            }

            // The cid is the id of the first tower in the first list, in the map's iteration
            // order; an empty map or an empty first list ends in the no cid branch.
            if (cellInfo.values.isNotEmpty() && cellInfo.values.first().isNotEmpty()) {
                val cid = cellInfo.values.first().first().id
                Logger.d(TAG, "cid: $cid")

                // The Wi-Fi scan starts now in the background and is passed on as a Deferred, so
                // it runs alongside the checks and GPS start below.
                val wifiAPs = GlobalScope.async {
                    fetchWifiAps()
                }
                val nowTimeStamp = System.currentTimeMillis()
                val nowBattery = WatchStateChangeImpl.watchBaseInfo.battery

                // without a push, in the same cell and with fewer than 180 steps since the last report,
                // report without starting GPS
                if (pushId == null && cid == BaseApplication.positionInfo.lastCID && currentStep - BaseApplication.positionInfo.lastStep < 180) {
                    // Example: cid equals lastCID, lastStep is 1000 and currentStep is 1150, so
                    // 150 < 180 and only the battery and weather updates run; any push id forces
                    // the full path. Battery is sent only when it changed, but the last reported
                    // value is stored either way.
                    if (nowBattery != WatchStateChangeImpl.watchBaseInfo.batteryLastReport) {
                        GlobalScope.launch { updateBatteryPercent(nowBattery) }
                    }
                    WatchStateChangeImpl.watchBaseInfo.batteryLastReport = nowBattery

                    // Returns without updateMode, wake lock or GPS, so the mode and tracking timer
                    // stay as they were.
                    GlobalScope.launch { executePositionWeatherUpdate(wifiAPs, mode, cellInfo) }
                    return
                }

                // The mode is raised before the wake lock time is chosen: a ONCE request only gets
                // here when mPositionMode was UNKNOWN, so it becomes ONCE and gets 60 s, while
                // tracking requests get 24 s.
                updateMode(mode)
                // Drops the earlier timed hold, so only the new timeout below governs the lock.
                if (wakeLock != null && wakeLock.isHeld) {
                    Logger.d(TAG, "wl release")
                    wakeLock.release()
                }

                val waitTime = if (mPositionMode == MODE_ONCE) {
                    Logger.d(TAG, "wl acquire 1 min")
                    60 * 1000L
                } else {
                    Logger.d(TAG, "wl acquire 24 s")
                    24 * 1000L
                }

                // If nothing releases it earlier, the lock is released on its own when this
                // timeout passes.
                wakeLock.acquire(waitTime)

                Logger.d(TAG, "wl acquire 1 min")

                // GpsHandler uses its own constructor mode, which equals mode here because of the
                // handler check above.
                val msg = Message()
                msg.what = MSG_GPS_INIT
                msg.arg1 = mPositionMode
                if (pushId != null)
                    msg.obj = pushId
                handler?.sendMessage(msg)

                timeOut?.run {
                    if (!isCancelled && !isCompleted) {
                        cancel()
                        timeOut = null
                    }
                }

                // A timeout that already ran out counts as none, so this request gets its own.
                if (timeOut?.isActive != true) {
                    // Same 60/24 split as the wake lock, chosen from mode; the two agree for the
                    // reason given at updateMode above.
                    val limit = if (mode == MODE_ONCE) 60 else 24
                    timeOut = GlobalScope.launch { stopGpsAfterDelay(limit, mode, pushId) }
                    Logger.d(TAG, "timeout set: $timeOut")
                }

                // Only one polling coroutine runs at a time; while mJob is set, a later call only
                // renews the wake lock, GPS and timeout, and the loop keeps the pushId, cell data
                // and Wi-Fi Deferred it started with.
                if (mJob == null) {
                    mJob = GlobalScope.launch {
                        getPositionResult(pushId, currentStep, cellInfo, nowTimeStamp, cid, wifiAPs, mode)

                        // keep fetching position results while the timeout job is still active
                        while (true) {
                            Logger.d(TAG, "timeout after get position result: $timeOut")
                            // timeOut is read again on every pass, so a newer timeout set by a
                            // later call keeps this loop going, and a STOP_TRACKING that clears it
                            // ends the loop after the current result.
                            val job = timeOut
                            if (job == null || job.isCompleted || job.isCancelled)
                                break
                            getPositionResult(pushId, currentStep, cellInfo, nowTimeStamp, cid, wifiAPs, mode)
                        }

                        Logger.d(TAG, "live tracking out of timeout")
                        // Once the timeout is gone the loop ends, so the wake lock is dropped here
                        // without waiting for its own timeout.
                        if (wakeLock.isHeld) {
                            Logger.d(TAG, "wl release")
                            wakeLock.release()
                        }
                    }
                }
            } else {
                Logger.w(TAG, "no cid, return")
                if (mode != MODE_ONCE)
                    updateMode(mode)
            }
        }
    }

    /**
     * The polling loop suspends until executePositionResult, run on the Default dispatcher with
     * this instance, has finished, and only then checks the timeout again.
     */
    private suspend fun getPositionResult(
        pushId: String?,
        step: Int,
        cellInfo: HashMap<String, ArrayList<CellTowers>>,
        nowTimeStamp: Long,
        cid: Int,
        wifiAPs: Deferred<ArrayList<WifiAPs>>,
        mode: Int
    ) {
        withContext(Dispatchers.Default) {
            executePositionResult(this@Position, wifiAPs, cellInfo, pushId, mode, nowTimeStamp, step, cid)
        }
    }

    /**
     * Same dispatcher switch for uploadPositionResult; here cellInfo may be null, unlike in
     * getPositionResult.
     */
    internal suspend fun reportPositionResult(
        pushId: String?,
        request: CombainPositionReq,
        wifiAPs: Deferred<ArrayList<WifiAPs>>,
        cellInfo: HashMap<String, ArrayList<CellTowers>>?,
        mode: Int
    ) {
        withContext(Dispatchers.Default) {
            uploadPositionResult(wifiAPs, mode, cellInfo, pushId, request)
        }
    }

    /**
     * Converts a GPS or cell request to the combined form, keeping its time, battery, charging
     * state and step.
     */
    private fun processMultiplePositions(request: BaseRequest) {
        // Only GPS and cell requests are batched. Other request types are dropped.
        val positionReq = when(request) {
            is GpsLocationReq -> {
                CombainPositionReq(
                    gps = true,
                    lat = request.lat,
                    lng = request.lng,
                    rad = request.rad,
                    tm = request.tm,
                    battery = request.battery,
                    isCharging = request.isCharging,
                    step = request.step
                )
            }
            is CellLocationReq -> {
                CombainPositionReq(
                    gps = false,
                    radioType = request.radioType,
                    cellTowers = request.cellTowers,
                    wifiAPs = request.wifiAPs,
                    tm = request.tm,
                    battery = request.battery,
                    isCharging = request.isCharging,
                    step = request.step
                )
            }
            else -> {
                null
            }
        }
        positionReq?.run {
            multiplePositions.add(this)
            // Example: the fifth add makes the size 5, so those five are copied into one
            // MultiPositionReq and the buffer is emptied; because of the copy, clear leaves the
            // batch intact.
            if (multiplePositions.size >= 5) {
                val multipleReq = MultiPositionReq(arrayListOf<CombainPositionReq>().apply {
                    addAll(multiplePositions)
                })
                multiplePositions.clear()

                // Launched in GlobalScope, so the caller doesn't wait for the batch upload.
                GlobalScope.launch { processMultiplePositionsRequest(multipleReq) }
            }
        }
    }

    /**
     * Any result other than GetXCoinRepo, errors included, is only logged and leaves the stored
     * "xcoin" value as it was.
     */
    internal suspend fun refreshXCoin() {
        val flowable = FlowableFactory.getFlowable("/v2/etc/coin/count", null, null)
        when(val getXCoinRepo = XPHttpServiceExecutor.execute(
                null,
                null,
                flowable
        )) {
            is GetXCoinRepo -> {
                Settings.Global.putInt(
                    BaseApplication.globalContext.contentResolver,
                    "xcoin",
                    getXCoinRepo.coin
                )
            }
            else -> {
                Logger.i(TAG, "getXCoinRepo error")
            }
        }
    }

    /**
     * Example: with mode START_TRACKING and mPositionMode WAIT_TRACKING (4), the first check
     * doesn't change the mode; the second counts one more tracking round and sets START_TRACKING.
     */
    private fun updateMode(mode: Int) {
        // Only raises the mode; within this class it is lowered only by the STOP_TRACKING reset to
        // UNKNOWN.
        if (mode > mPositionMode)
            mPositionMode = mode

        if (mode == MODE_START_TRACKING && mPositionMode == MODE_WAIT_TRACKING) {
            mTrackingTimes += 1
            mPositionMode = mode
        }

        // schedule the next live tracking task
        if (mPositionMode == MODE_START_TRACKING) {
            // Checked on every tracking call, not only when the count changes: with mTrackingTimes
            // at 77 the timer is set again, and at 78 it is cancelled.
            if (mTrackingTimes <= LIVE_TRACKING_LIMIT) {
                Logger.d("$TAG-tracking", "set next tracking timer ~~~")
                XPAlarmManager.setLiveTrackingTimer("tracking_$mPushId")
            } else {
                XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")
            }
        }
    }
}

/*
 * Keeps one shared snapshot of watch state and reacts to network, boot, clock, init and activation
 * callbacks by updating that snapshot, Settings.Global keys, alarms and server requests. Boot
 * completion, clock changes and the first connection after being offline all lead into
 * doOnBootCompleted. Once boot has completed, a network is up, the clock is past 1970 and init has
 * not yet happened, it starts a coroutine. That coroutine refreshes the token, fetches the
 * server's watch status and feeds it back through onActiveChange, then reports power, SIM and
 * temperature data. onActiveChange picks between onActivated and onInactivated, and persists
 * activation, user and SIM values. After init, a reconnect of the network only restarts a delayed
 * AwsIotManager.connect.
 */
package com.telvanex.commonservice.modules

import android.content.Intent
import android.hardware.Sensor
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.HighTempStatus
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.modules.callbacks.NetworkStateChangeObserver
import com.telvanex.commonservice.modules.callbacks.WatchStateChangeObserver
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.BaseContentManager
import com.telvanex.commonservice.modules.goplay.GoplayContentManager
import com.telvanex.commonservice.modules.mqtt.AwsIotManager
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticRunningStatus
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticService
import com.telvanex.commonservice.modules.service.sensor.SensorListener
import com.telvanex.commonservice.modules.service.sensor.SensorManager
import com.telvanex.commonservice.ui.activity.RoamingAlertActivity
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.RoamingUtils
import com.telvanex.commonservice.utils.SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG
import com.telvanex.commonservice.model.http.power.PowerSetReq
import com.telvanex.commonservice.model.http.UploadIccidReq
import com.telvanex.commonservice.model.http.status.StatusData
import com.telvanex.commonservice.model.http.status.StatusGetRepo
import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.model.http.power.GetSavingModeRepo
import com.telvanex.commonservice.model.http.status.StatusInfoReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.TokenManager
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.service.position.CellManager
import com.telvanex.commonservice.utils.WatchPowerHelper

import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object WatchStateChangeImpl : WatchStateChangeObserver, NetworkStateChangeObserver {
    /**
     * Delay in milliseconds, so the reconnect task calls AwsIotManager.connect 10 seconds after it
     * is posted.
     */
    private const val RECONNECT_TIMEOUT = 10000L
    /**
     * Guards doOnBootCompleted so the position timer is set once per process; nothing shown resets
     * it to false.
     */
    private  var sPositionTimerSet = false
    private const val TAG = "WatchStateChangeImpl"
    /**
     * Single mutable snapshot read and written both by these callbacks and by coroutines launched
     * on GlobalScope.
     */
    val watchBaseInfo = WatchBaseInfo()
    var batteryNotifyLevel = -1

    data class WatchBaseInfo(
        @Volatile var bootCompleted: Boolean = false,
        @Volatile var networkType: NetworkType = NetworkType.NETWORK_NO,
        @Volatile var inited: Boolean = false,
        @Volatile var activated: Boolean = Settings.Global.getInt(
            BaseApplication.getGlobalContext().contentResolver,
            "active_status",
            0
        ) >= 1,
        @Volatile var userId: String = (if (BaseApplication.isTest()) Settings.Global.getString(
            BaseApplication.getGlobalContext().contentResolver,
            "user_id_staging"
        ) else Settings.Global.getString(
            BaseApplication.getGlobalContext().contentResolver,
            "user_id"
        )) ?: "",
        @Volatile var simType: Int = Settings.Global.getInt(
            BaseApplication.getGlobalContext().contentResolver,
            "sim_type",
            0
        ),
        var battery: Int = -1,
        var batteryLastReport: Int = 0,
        var isCharging: Boolean = false,
        var chargingTime: Long = -1,
        var lastCurrentWeatherUpdate: Long = 0,
        var powerSavingMode: Int = 0,
        var lastReportStepTime: Long = 0,
        var batteryTemp: Int = -1,
        var tempStatus: Int = HighTempStatus.OFF.ordinal,
        var shutingdown: Boolean = false,
        var highTempDisable: Int = Settings.Global.getInt(
            BaseApplication.getGlobalContext().contentResolver,
            "highTempDisable",
            500
        ),
        var highTempShutdown: Int = Settings.Global.getInt(
            BaseApplication.getGlobalContext().contentResolver,
            "highTempShutdown",
            500
        ),
        var releaseTempControl: Int = Settings.Global.getInt(
            BaseApplication.getGlobalContext().contentResolver,
            "releaseTempControl",
            400
        )
    )
    /**
     * Handler and task for the pending reconnect; both are null whenever no reconnect is
     * scheduled.
     */
    private var reconnectHandler: Handler? = null
    private var reconnectTask: Runnable? = null
    /**
     * Each call builds a new main-looper Handler and overwrites both fields. Callers clear first,
     * because an earlier task overwritten without being removed would still fire its connect.
     */
    private fun startReconnectTimer() {
        Logger.d("OtaManager", "startTimeout")
        reconnectHandler = Handler(Looper.getMainLooper()).apply{
            reconnectTask = java.lang.Runnable {
                AwsIotManager.connect()
            }.also{
                postDelayed(it, RECONNECT_TIMEOUT)
            }
        }
    }

    /**
     * Removes the pending connect, if any, and nulls both fields. With nothing pending, the call
     * only resets the already-null fields.
     */
    private fun clearReconnectTimer() {
        Logger.d("OtaManager", "clearTimeout")
        reconnectHandler?.apply{
            reconnectTask?.let {
                reconnectHandler?.removeCallbacks(it)
            }
        }
        reconnectTask = null
        reconnectHandler = null
    }

    /**
     * The new type is stored before the previous one is examined, so duelNeedInit, reached via
     * doOnBootCompleted, already sees the live network. Only a change from NETWORK_NO enters the
     * first block: a WIFI to MOBILE switch skips it, while the Wi-Fi download and roaming checks
     * still run.
     */
    override fun onNetConnected(networkType: NetworkType) {
        Logger.d(TAG, "onNetConnected")
        val last = watchBaseInfo.networkType
        watchBaseInfo.networkType = networkType
        if (last == NetworkType.NETWORK_NO) {
            Logger.d(TAG, "last == NetworkType.NETWORK_NO")
            Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 0)
            // After init, only the delayed reconnect is restarted; before init, an OTA check is
            // forced and the init sequence is retried.
            if(watchBaseInfo.inited) {
                clearReconnectTimer()
                startReconnectTimer()
            }else{
                OtaManager.forceCheck(false)
                doOnBootCompleted()
            }
        }
        if(networkType == NetworkType.NETWORK_WIFI) {
            // Only music rows whose path is exactly "0" or "1" are passed to downloadMP3; any
            // other path is left as is.
            val list = DatabaseManager.queryMusic()
            for (item in list) {
                if (item.path == "0" || item.path == "1") {
                    ChatMsgManager.downloadMP3(item)
                }
            }
        }
        // Runs on every connect, not just on the change from offline: when roaming has just begun,
        // data roaming is disabled and the alert activity is started in a new task.
        if(RoamingUtils.isJustRoaming()){
            RoamingUtils.disableDataRoamingType()
            BaseApplication.getGlobalContext().startActivity(Intent(BaseApplication.getGlobalContext(),RoamingAlertActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Setting NETWORK_NO lets the next onNetConnected see the change from offline. The weak-signal
     * flag gets 1 here and 0 on that reconnect, and any pending reconnect is cancelled.
     */
    override fun onNetDisconnected() {
        Logger.d(TAG, "onNetDisconnected")
        watchBaseInfo.networkType = NetworkType.NETWORK_NO
        Settings.Global.putInt(
            BaseApplication.getGlobalContext().contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 1)
        clearReconnectTimer()
    }

    /**
     * The disable, silent and SOS flags are cleared, and the ringer mode is restored from
     * soundMode_f, defaulting to the NORMAL ordinal. Step counting is reset and re-armed before
     * the init path runs.
     */
    override fun onBootCompleted() {
        Logger.d(TAG, "onBootCompleted")
        initLocalWatchface()
        Settings.Global.putInt(
            BaseApplication.getGlobalContext().contentResolver, "disable_status",
            0
        )
        Settings.Global.putInt(
            BaseApplication.getGlobalContext().contentResolver, "silent_status",
            0
        )
        Settings.Global.putInt(
            BaseApplication.getGlobalContext().contentResolver, "sos_status",
            0
        )
        Logger.d(TAG, "onBootCompleted11111 ：" + SoundManager.ringerMode)
        SoundManager.ringerMode = Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver,
            "soundMode_f",ForbiddenManager.RingerMode.NORMAL.ordinal)
        Logger.d(TAG, "onBootCompleted22222 ：" + SoundManager.ringerMode)
        // This must be set before doOnBootCompleted below, since duelNeedInit returns false while
        // bootCompleted is false.
        watchBaseInfo.bootCompleted = true
        Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, "sos_status",
            0
        )
        DatabaseManager.resetStep()
        XPAlarmManager.setRestStepAlarm()
        enableStepSensor()
        doOnBootCompleted()
        // The logging status is compared against enum names as strings. Any existing diagnostic
        // notification is always cancelled first. LOGGING then shows the running notification, any
        // value other than IDLE shows the pending one, and IDLE shows none.
        val status = DiagnosticService.checkLoggingStatus()
        if(status == DiagnosticRunningStatus.IDLE.name) {
            NotificationManager.cancelNotificationDiagnostic()
        }else if(status == DiagnosticRunningStatus.LOGGING.name){
            NotificationManager.cancelNotificationDiagnostic()
            NotificationManager.showDiagnosticRunning()
        }else{
            NotificationManager.cancelNotificationDiagnostic()
            NotificationManager.showDiagnosticPending()
        }
    }

    /**
     * A clock change reruns the init path, because duelNeedInit refuses to start while the year is
     * 1970 or earlier.
     */
    override fun onTimeSet() {
        doOnBootCompleted()
    }

    /**
     * One-way flag: once set, duelNeedInit stays false and onNetConnected only restarts the
     * reconnect timer.
     */
    override fun onInited() {
        if (watchBaseInfo.inited) return
        watchBaseInfo.inited = true
    }

    /**
     * && binds tighter than ||, so deactivation happens when a stored non-empty user differs from
     * id, or when activation turns off. For example, stored "u1", incoming id "u2" and activated
     * true gives onInactivated, after which "u2" and true are stored. A change from inactive to
     * active writes active_status, the matching user key and sim_type, then calls onActivated.
     */
    override fun onActiveChange(activated: Boolean, id: String?, sim: Int) {
        if(watchBaseInfo.userId.isNotEmpty() && id != watchBaseInfo.userId || activated != watchBaseInfo.activated && !activated){
            onInactivated()
        }else if(activated != watchBaseInfo.activated && activated) {
            Logger.d(TAG, "activated")
            if (BaseApplication.isTest()) {
                Settings.Global.putInt(
                    BaseApplication.getGlobalContext().contentResolver,
                    "active_status",
                    2
                )
                Settings.Global.putString(
                    BaseApplication.getGlobalContext().contentResolver,
                    "user_id_staging",
                    id
                )
            } else {
                Settings.Global.putInt(
                    BaseApplication.getGlobalContext().contentResolver,
                    "active_status",
                    1
                )
                Settings.Global.putString(
                    BaseApplication.getGlobalContext().contentResolver,
                    "user_id",
                    id
                )
            }
            Settings.Global.putInt(
                BaseApplication.getGlobalContext().contentResolver,
                "sim_type",
                sim
            )
            onActivated()
        }else if(activated){
            // When already active, active_status is moved to the build's value: a stored 2 in a
            // production build becomes 1, and a stored 1 in a test build becomes 2. After that,
            // onActivated runs again.
            val activeStatus = Settings.Global.getInt(
                BaseApplication.getGlobalContext().contentResolver,
                "active_status",
                0
            )
            if(activeStatus == 2 && !BaseApplication.isTest()){
                Settings.Global.putInt(
                    BaseApplication.getGlobalContext().contentResolver,
                    "active_status",
                    1
                )
            }
            if(activeStatus == 1 && BaseApplication.isTest()){
                Settings.Global.putInt(
                    BaseApplication.getGlobalContext().contentResolver,
                    "active_status",
                    2
                )
            }
            Settings.Global.putInt(
                BaseApplication.getGlobalContext().contentResolver,
                "sim_type",
                sim
            )
            onActivated()
        }else{
            Settings.Global.putInt(
                BaseApplication.getGlobalContext().contentResolver,
                "sim_type",
                sim
            )
        }
        // Stored only after the branches, so every condition above compares against the previous
        // values; a null id is stored as "".
        watchBaseInfo.userId = id ?: ""
        watchBaseInfo.activated = activated
    }

    /**
     * The coroutine's steps run one after another: contacts, a status report of true, then the
     * power saving mode copied to powerSavingMode, then the silent alarm check. checkAlarm and the
     * OTA check below run at once on the caller's thread, without waiting for them.
     */
    private fun onActivated(){
        GlobalScope.launch {
            // First step. Request contacts list.
            val rep = XPHttpServiceExecutor.execute(null, null,
                FlowableFactory.getFlowable("/v2/contact/list", null, null)
            )
            if(rep is GetContactListRepo) {
                DatabaseManager.updateContact(rep)
            }
            // Second step. Report watch status.
            val statusInfoReq = StatusInfoReq(true)
            XPHttpServiceExecutor.execute(null,statusInfoReq,
                FlowableFactory.getFlowable("/v2/watch/status/info", statusInfoReq, null)
            )
            // Third step. Request power saving mode.
            val saveModeRep = XPHttpServiceExecutor.execute(null, null,
                FlowableFactory.getFlowable("/v2/mode/power/saving/get", null, null)
            )
            if(saveModeRep is GetSavingModeRepo) {
                Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver,"powerSavingMode",saveModeRep.mode)
            }
            // Last step. Check silent alarm.
            XPAlarmManager.checkSilentAlarm(null)
        }
        // Check alarms.
        XPAlarmManager.checkAlarm(null)
        // Check for upgrade
        OtaManager.forceCheck(false)
    }

    /**
     * doReset is called only after the status report of false has returned inside the coroutine.
     */
    private fun onInactivated(){
        GlobalScope.launch {
            // Report watch status.
            val statusInfoReq = StatusInfoReq(false)
            XPHttpServiceExecutor.execute(null,statusInfoReq,
                FlowableFactory.getFlowable("/v2/watch/status/info", statusInfoReq, null)
            )
            WatchPowerHelper.doReset()
        }
    }

    /**
     * Can run many times, from boot, a clock change or reconnecting. The position timer takes the
     * hour and minute of the first call, while media directories are set up on every call.
     */
    private fun doOnBootCompleted(){
        if(!sPositionTimerSet) {
            sPositionTimerSet = true
            // Set for position update.
            val c: Calendar = Calendar.getInstance()
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)
            XPAlarmManager.setPositionTimer(hour, minute)
        }

        FileUtil.initMediaDirs()
        if (duelNeedInit()) {
            Logger.d(TAG, "duelNeedInit yes!!!!")
            GlobalScope.launch {
                // If the token refresh fails, only local alarms are checked and the server
                // sequence stops.
                if (!TokenManager.refreshToken(null)) {
                    XPAlarmManager.checkAlarm(null)
                    XPAlarmManager.checkSilentAlarm(null)
                    return@launch
                }

                // 首先运行DUEL
                val duel = XPHttpServiceExecutor.execute(
                    null, null,
                    FlowableFactory.getFlowable("/v2/watch/status/get", null, null)
                )
                Logger.d(TAG, "HttpApi.Watch.Status.GET !!!")
                // Only when ckError equals "S000001" is the response cast to StatusGetRepo and its
                // status, id and sim passed to the application's state observer. Any other code
                // leaves the stored activation unchanged.
                if (duel.ckError == "S000001") {
                    val data: StatusData = (duel as StatusGetRepo).data
                    BaseApplication.getStateObserver().onActiveChange(
                        data.status,
                        data.id,
                        data.sim
                    )
                }
                // When the watch is still not activated after the server status is applied,
                // nothing further is reported.
                if(!watchBaseInfo.activated) return@launch

                val powerReq = PowerSetReq(true)
                XPHttpServiceExecutor.execute(
                    null, powerReq,
                    FlowableFactory.getFlowable("/v2/watch/power/set", powerReq, null)
                )

                // Without an ICCID the updateSIM request is skipped, but messages and the
                // temperature threshold are still refreshed, just as on the normal path.
                val iccid = CellManager.getIccid()
                if (iccid == null)  {
                    ChatMsgManager.refreshMsgListBySelf()
                    requestTempThreshold()
                    return@launch
                }
                val uploadIccidReq = UploadIccidReq(iccid)
                XPHttpServiceExecutor.execute(
                    null, uploadIccidReq,
                    FlowableFactory.getFlowable("/v2/watch/updateSIM", uploadIccidReq, null)
                )
                ChatMsgManager.refreshMsgListBySelf()
                requestTempThreshold()
            }
        }
    }

    /**
     * Runs in its own coroutine; this method only logs the response.
     */
    internal fun requestTempThreshold(){
        GlobalScope.launch {
            val res = XPHttpServiceExecutor.execute(
                null, null,
                FlowableFactory.getFlowable("/v2/watch/temperature/threshold/get", null, null)
            )
            Logger.d("tempCtrl", "get temp ctrl threshold : $res")
        }
    }

    /**
     * All five conditions must hold. For example, with boot completed, Wi-Fi up, not inited and a
     * clock still reading 1970, the result is false until onTimeSet triggers another try.
     */
    private fun duelNeedInit():Boolean{
        val year =  android.icu.util.Calendar.getInstance().get(android.icu.util.Calendar.YEAR)
        Logger.d(TAG, "duelNeedInit" +
                "\nyear: " + year +
                "\ninited:" + watchBaseInfo.inited +
                "\nbootCompleted:" + watchBaseInfo.bootCompleted +
                "\nnetworkType:" + watchBaseInfo.networkType)
        return !watchBaseInfo.inited && watchBaseInfo.bootCompleted && watchBaseInfo.networkType != NetworkType.NETWORK_NO && watchBaseInfo.networkType != NetworkType.NETWORK_UNKNOWN && year> 1970
    }

    /**
     * Asks for the step counter sensor and registers SensorListener at the UI delay rate.
     */
    private fun enableStepSensor(){
        Logger.d(TAG, "enableStepSensor")
        val stepSensor: Sensor? = SensorManager.initializeSensor(
            Sensor.TYPE_STEP_COUNTER
        )
        SensorManager.registerListener(
            stepSensor, SensorListener, android.hardware.SensorManager.SENSOR_DELAY_UI)
    }

    // Here's a place to record all local watchfaces.
    private fun initLocalWatchface() {
        // Seeds 11 rows (0..10 inclusive), titled watchface_local_0 to watchface_local_10 and
        // marked DOWNLOADED. This happens only when no row of this type exists, so later boots add
        // no duplicates.
        val list = DatabaseManager.queryContentsByType(
            GoplayContentManager.ContentType.TYPE_WATCHFACE_LOCAL.ordinal)
        if (list.isEmpty()) {
            for(i in 0..10) {
                val content = GoplayContentDbEntity()
                content.cid = "0"
                content.title = "watchface_local_$i"
                content.contentType = GoplayContentManager.CONTENT_TYPE_WATCHFACE_LOCAL
                content.size = "0"
                content.url = ""
                content.status = BaseContentManager.STATUS.DOWNLOADED.ordinal.toString()
                DatabaseManager.insertContent(content)
            }
        }
    }
}

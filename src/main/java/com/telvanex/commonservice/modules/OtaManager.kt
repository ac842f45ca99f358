/*
 * Keeps a single OTA update state on top of the RS OTA library and republishes each step to UI
 * observers as a status plus an argument. initOta registers callback objects built around this
 * object, and device info, with RsOtaManager, then starts the agent, so it must run before the
 * check, download and install paths. Checks start from forceCheck or the agent; the
 * OtaStatusObserver overrides gate results on battery, activation and install hour, then
 * beginDownload, resumeDownload and the network callbacks start, pause or resume downloads by
 * Wi-Fi and the package's autodl value. Every path shares status, downloadProgress, lastArg and
 * lastCheck, and every change goes out through notifyObservers.
 */
package com.telvanex.commonservice.modules

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.quatelix.ota.https.RsNetStateHelpers
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsUiStage
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.modules.callbacks.NetworkStateChangeObserver
import com.telvanex.commonservice.modules.callbacks.ota.OtaCheckRequestCallback
import com.telvanex.commonservice.modules.callbacks.ota.OtaDeviceInfoCallback
import com.telvanex.commonservice.modules.callbacks.ota.OtaDownloadRequestCallback
import com.telvanex.commonservice.modules.callbacks.ota.OtaInstallListener
import com.telvanex.commonservice.modules.callbacks.ota.OtaStatusObserver
import com.telvanex.commonservice.modules.callbacks.ota.OtaUiFlowObserver
import com.telvanex.commonservice.ui.activity.ForceUpdateActivity
import com.telvanex.commonservice.utils.Logger
import java.util.Calendar

object OtaManager: OtaStatusObserver, NetworkStateChangeObserver {
    const val TAG = "OtaManager"


    /**
     * Epoch millis of the last check that counts for the 12h throttle; 0, the initial value and
     * what the activation and install-hour gates restore, lets the next non-user forceCheck
     * through because now minus 0 exceeds 12h.
     */
    var lastCheck: Long = 0

    private val checkResultCallback: OtaCheckRequestCallback = OtaCheckRequestCallback(this)

    private val downloadCallback: OtaDownloadRequestCallback = OtaDownloadRequestCallback(this)

    private val installCallback: OtaInstallListener = OtaInstallListener(this)

    /**
     * Duplicates are kept out by registerObserver, so each observer gets one call per
     * notification.
     */
    private val observers = mutableListOf<OtaUiFlowObserver>()
    private var status = OtaStatus.CHECKING
    /**
     * 1 means no progress yet: resumeDownload treats 1 or less as needing a fresh download, and
     * the success and failure paths reset it to 1.
     */
    private var downloadProgress = 1
    /**
     * Remembered so a newly registered observer can be sent the current status with the last
     * argument.
     */
    private var lastArg: Any? = null

    /**
     * Null and already-registered observers return early, so a repeat registration triggers
     * neither the recheck nor the replay.
     */
    fun registerObserver(observer: OtaUiFlowObserver?) {
        if (observer == null) return
        if (!observers.contains(observer)) {
            observers.add(observer)
            // forceCheck(false) is throttled, so within 12h of the last counted check it returns
            // at once and status stays NEED_WIFI.
            if (status == OtaStatus.NEED_WIFI) {
                // 如果还需要WIFI下载,重新检查一下状态
                forceCheck(false)
            }
            // This re-sends to every observer, not only the new one; for example after progress 40
            // all of them get DOWNLOADING with 40.
            notifyObservers(lastArg)
        }
    }

    fun unRegisterObserver(observer: OtaUiFlowObserver?) {
        if (observer == null) return
        observers.remove(observer)
    }

    /**
     * resetOtaStatus runs last, after autoUpdate and installResultVerify, putting the stage back
     * to idle and calling deleteUpdatePkg and resetStateToIdle.
     */
    fun initOta() {
        RsOtaManager.getInstance().initAll(BaseApplication.globalContext)
        RsOtaManager.getInstance().setCheckListener(checkResultCallback)
        RsOtaManager.getInstance().setDownloadRequestCallback(downloadCallback)
        RsOtaManager.getInstance().setInstallCallback(installCallback)
        RsOtaManager.getInstance().setDeviceInfo(OtaDeviceInfoCallback)
        RsOtaAgent.getInstance().autoUpdate(BaseApplication.globalContext)
        RsInstallManger.getInstance().installResultVerify()
        resetOtaStatus()
    }

    fun forceCheck(byUser: Boolean) {
        val curTime = System.currentTimeMillis()
        val sinceLastCheck = curTime - lastCheck
        // 12 * 3600 * 1000 is 43,200,000 ms, which fits in Int. A check 5h ago with byUser false
        // returns here; byUser true always skips the throttle.
        if (!byUser && sinceLastCheck < 12 * 3600 * 1000) {
            // 12小时以内, 一般检查过一次就不需要再检查了
            Logger.d(TAG, "check in 12h, do nothing here")
            return
        }

        // At RS_UI_STAGE_DOWNLOAD_END a stored update entity is treated as already downloaded. Without one, stored
        // state is reset and a fresh check starts.
        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD_END) {
            // 本地有升级包,直接变更状态
            if (RsOtaManager.getInstance().updateEntity != null) {
                onDownloadSuccess()
                return
            }
            // 没有升级包的情况,需要重新检查一下
            resetOtaStatus()
            status = OtaStatus.CHECKING
            RsOtaAgent.getInstance().forceUpdate(BaseApplication.globalContext)
            return
        }
        // With Wi-Fi available these states fall through to a fresh check instead.
        if ((status == OtaStatus.NEED_WIFI || status == OtaStatus.DOWNLOAD_FAIL)
            && !RsNetStateHelpers.getInstance().isWifiAvailable(BaseApplication.globalContext)
        ) {
            // 不是wifi的情况下,并且还要求必须wifi,直接变更状态即可
            status = OtaStatus.NEED_WIFI
            notifyObservers(null)
            return
        }
        if (status == OtaStatus.DOWNLOADING) {
            // 下载中就不用重新强制更新一下了
            return
        }
        // Observers are not notified of CHECKING here; they next hear from the check callbacks.
        status = OtaStatus.CHECKING
        RsOtaAgent.getInstance().forceUpdate(BaseApplication.globalContext)
    }

    /**
     * Read fresh on each use: true on Wi-Fi, or when the stored entity's autodl is 2, which allows
     * any network.
     */
    private val downloadAllowed
        get() = RsNetStateHelpers.getInstance().isWifiAvailable(BaseApplication.globalContext)
            || RsOtaManager.getInstance().updateEntity.autodl == 2

    /**
     * A blocked start reports NEED_WIFI with the entity. An allowed one reports DOWNLOADING with
     * the current progress (1 for a fresh start) before calling the agent, then arms the 10 s
     * timeout.
     */
    fun beginDownload() {
        if (!downloadAllowed) {
            // 要求wifi下才能下载,而且目前并没有在wifi下
            status = OtaStatus.NEED_WIFI
            notifyObservers(RsOtaManager.getInstance().updateEntity)
            return
        }
        status = OtaStatus.DOWNLOADING
        notifyObservers(downloadProgress)
        RsOtaAgent.getInstance()
            .download(BaseApplication.globalContext, RsOtaManager.getInstance().updateEntity)
        startTimeout()
    }

    /**
     * When progress is above 1 but downloadAllowed is false, nothing happens: no status change and
     * no notification.
     */
    fun resumeDownload() {
        if (downloadProgress <= 1) {
            beginDownload()
        } else if (downloadAllowed) {
            // Resumes the paused download (where beginDownload may download) and
            // replays the last known progress to observers. This also re-arms a running timeout.
            RsOtaAgent.getInstance().resumeDownload(BaseApplication.globalContext)
            downloadProgress(downloadProgress.toLong())
        }
    }

    fun install() {
        // Same 35 threshold as the check and download gates: at 34 the install is refused with
        // CHECK_FAIL and argument 18.
        if(WatchStateChangeImpl.watchBaseInfo.battery >= 35) {
            RsInstallManger.getInstance()
                .startInstall(RsOtaManager.getInstance().updateEntity.fileSavePath)
        } else {
            status = OtaStatus.CHECK_FAIL
            notifyObservers(18)
        }
    }

    /**
     * Does not change status or notify; callers set status themselves.
     */
    private fun resetOtaStatus() {
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE)
        RsOtaManager.getInstance().deleteUpdatePkg()
        RsOtaManager.getInstance().resetStateToIdle()
    }

    /**
     * A notification is shown only when no observer is registered, status is CHECK_SUCCESS and the
     * argument is a package with a non-empty version; a null argument never shows one.
     */
    private fun <T> notifyObservers(arg: T?) {
        lastArg = arg
        for(item in observers) {
            item.onStageChange(status, arg)
        }
        if(observers.size == 0) {
            // 没有人监听界面的情况下,发现新版本时弹出通知
            if(status == OtaStatus.CHECK_SUCCESS && arg is RsFwUpdatePackage && arg.version != null) {
                val version = arg.version
                if(version.isNotEmpty()) {
                    NotificationManager.showOtaNotification()
                }
            }
        }
    }

    // 下载没有进度回调的超时时间
    private const val DOWNLOAD_TIMEOUT = 10 * 1000L

    /**
     * Created lazily by startTimeout and dropped by clearTimeout; while they are null,
     * refreshTimeout does nothing, so progress after a clear does not re-arm.
     */
    private var timeoutHandler: Handler? = null
    private var timeoutTask: Runnable? = null

    private fun startTimeout() {
        Logger.d(TAG, "startTimeout")
        if (timeoutHandler == null) {
            timeoutHandler = Handler(Looper.getMainLooper())
        }
        if (timeoutTask == null) {
            timeoutTask = Runnable {
                onTimeout()
            }
        }
        timeoutHandler?.postDelayed(timeoutTask!!, DOWNLOAD_TIMEOUT)
    }

    /**
     * Removing before reposting makes the 10 s count from the latest progress: reports at 0, 4 and
     * 9 s push the timeout to 19 s.
     */
    private fun refreshTimeout() {
        Logger.d(TAG, "refreshTimeout")
        if (timeoutHandler == null) return
        if (timeoutTask == null) return
        timeoutHandler?.apply {
            removeCallbacks(timeoutTask!!)
            postDelayed(timeoutTask!!, DOWNLOAD_TIMEOUT)
        }
    }

    /**
     * Both fields are nulled so the next startTimeout builds a new handler and task.
     */
    private fun clearTimeout() {
        Logger.d(TAG, "clearTimeout")
        timeoutHandler?.apply {
            timeoutTask?.apply {
                removeCallbacks(this)
            }
        }
        timeoutTask = null
        timeoutHandler = null
    }

    /**
     * Runs on the main looper and only pauses; status is left to the pause callback.
     */
    private fun onTimeout() {
        Logger.d(TAG, "onTimeout")
        if (RsOtaAgent.getInstance().isDownloading) {
            RsOtaAgent.getInstance().pauseDownload(BaseApplication.globalContext)
        }
    }

    override fun onCheckSuccess(pkg: RsFwUpdatePackage) {
        // Set before the battery gate, so a low-battery result still counts for the 12h throttle.
        // The activation and install-hour gates clear it again: the check they wait for (after
        // activation, at the install hour) must not be throttled. Failed checks never update it.
        lastCheck = System.currentTimeMillis()
        XPAlarmManager.setOtaCheckAlarm()
        // This gate applies only to a package with a non-empty version; with battery at 30 and an
        // empty version, the check goes on to the activation test.
        if (WatchStateChangeImpl.watchBaseInfo.battery < 35 && pkg.version != null) {
            if(pkg.version.isNotEmpty()) {
                Logger.w(TAG, "check OTA when buttery less than 35%, do nothing")
                status = OtaStatus.CHECK_FAIL
                notifyObservers(18)
                return
            }
        }
        if (!WatchStateChangeImpl.watchBaseInfo.activated) {
            Logger.w(TAG, "not activated, do not update")
            lastCheck = 0
            status = OtaStatus.CHECK_FAIL
            notifyObservers(-1)
            return
        }
        val hours = pkg.installHour
        // HOUR_OF_DAY is 0 to 23 in local time. With hours [2, 14, 20]: at 10 the alarm hour is
        // 14; at 21 no listed hour is later, so it falls back to 2.
        val currentHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        Logger.d(TAG, "$hours, $currentHour")
        // A null or empty hour list means no hour restriction.
        if (hours != null) {
            if (hours.isNotEmpty()) {
                if (!hours.contains(currentHour)) {
                    // Takes the first listed hour later than the current hour, falling back to
                    // the first listed hour. The check alarm is then set for the chosen hour.
                    var alarmHour = hours[0]
                    for (hour in hours) {
                        if (hour > currentHour) {
                            alarmHour = hour
                            break
                        }
                    }
                    Logger.w(TAG, "not now !!!! $alarmHour")
                    XPAlarmManager.setOtaCheckAlarm(alarmHour)
                    lastCheck = 0
                    status = OtaStatus.CHECK_FAIL
                    notifyObservers(-1)
                    return
                }
            }
        }

        status = OtaStatus.CHECK_SUCCESS
        // autodl 1 downloads only on Wi-Fi; 2 opens ForceUpdateActivity on any network; other
        // values just notify. After beginDownload the final notification carries pkg with
        // DOWNLOADING or NEED_WIFI, not CHECK_SUCCESS.
        when (pkg.autodl) {
            1 -> if (RsNetStateHelpers.getInstance().isWifiAvailable(BaseApplication.globalContext)) {
                beginDownload()
            } else {
                status = OtaStatus.NEED_WIFI
            }
            2 -> if (RsNetStateHelpers.getInstance().isNetworkAvailable(BaseApplication.globalContext)) {
                Logger.d(TAG, "just now !!!!")
                val intent = Intent()
                intent.component = ComponentName(
                    BaseApplication.globalContext.getPackageName(),
                    ForceUpdateActivity::class.qualifiedName!!
                )
                // Needed because the activity is started from the application context rather than
                // from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                BaseApplication.globalContext.startActivity(intent)
            }
        }
        notifyObservers(pkg)
    }

    override fun onCheckFail(code: Int) {
        // A -1 failure is reported as success when the stage is RS_UI_STAGE_CHECK_END or an entity is stored.
        // Otherwise observers hear nothing and status stays as it was.
        if (code == -1) {
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK_END
                || RsOtaManager.getInstance().updateEntity != null
            ) {
                status = OtaStatus.CHECK_SUCCESS
                notifyObservers(RsOtaManager.getInstance().updateEntity)
            }
        } else {
            status = OtaStatus.CHECK_FAIL
            notifyObservers(code)
        }
    }

    /**
     * Each report re-arms the timeout; a reported 0 or 1 still leaves resumeDownload treating the
     * download as not started.
     */
    override fun downloadProgress(percent: Long) {
        Logger.d(TAG, "downloadProgress: $percent")
        status = OtaStatus.DOWNLOADING
        downloadProgress = percent.toInt()
        notifyObservers(downloadProgress)
        refreshTimeout()
    }

    /**
     * A pause while on Wi-Fi keeps status and stays silent. The timeout is always cleared, so a
     * later resume must arm it again.
     */
    override fun onDownloadPause() {
        if (!RsNetStateHelpers.getInstance().isWifiAvailable(BaseApplication.globalContext)) {
            status = OtaStatus.NEED_WIFI
            notifyObservers(RsOtaManager.getInstance().updateEntity)
        }
        clearTimeout()
    }

    /**
     * Notifies with the entity rather than the progress number.
     */
    override fun onDownloadResume() {
        status = OtaStatus.DOWNLOADING
        notifyObservers(RsOtaManager.getInstance().updateEntity)
        startTimeout()
    }

    /**
     * Also reached from forceCheck when the stage is DOWNLOAD_END and an entity exists.
     * Auto-install happens only for forceUpdate 1 with no install hours, and install checks the
     * battery again.
     */
    override fun onDownloadSuccess() {
        if(WatchStateChangeImpl.watchBaseInfo.battery < 35) {
            Logger.w(TAG, "check OTA when buttery less than 35%, do nothing")
            status = OtaStatus.DOWNLOAD_FAIL
            notifyObservers(18)
            clearTimeout()
            downloadProgress = 1
            return
        }

        status = OtaStatus.DOWNLOAD_SUCCESS
        notifyObservers(null)
        clearTimeout()
        downloadProgress = 1
        val pkg = RsOtaManager.getInstance().updateEntity
        if (pkg != null) {
            if (pkg.forceUpdate == 1) {
                if (pkg.installHour == null || pkg.installHour.isEmpty()) {
                    install()
                }
            }
        }
    }

    /**
     * Resetting progress to 1 makes a later resumeDownload start over through beginDownload.
     */
    override fun onDownloadFail(code: Int) {
        status = OtaStatus.DOWNLOAD_FAIL
        notifyObservers(code)
        downloadProgress = 1
        clearTimeout()
    }

    override fun installProgress(percent: Int) {
        // nothing here
    }

    /**
     * The install callbacks leave status unchanged, so observers get the previous status with null
     * or the code.
     */
    override fun onInstallSuccessNeedReboot() {
        notifyObservers(null)
    }

    override fun onInstallCheckSuccess() {
        notifyObservers(null)
    }

    override fun onInstallCheckFail() {
        notifyObservers(null)
    }

    override fun onInstallFailure(code: Int) {
        notifyObservers(code)
    }

    /**
     * Wi-Fi while NEED_WIFI resumes or starts; non-Wi-Fi while DOWNLOADING pauses unless autodl is
     * 2; DOWNLOAD_FAIL restarts on Wi-Fi or with autodl 2. Any other combination is ignored, such
     * as a failed autodl 1 download reconnecting on cellular.
     */
    override fun onNetConnected(networkType: NetworkType) {
        Logger.d(TAG, "onNetConnected")
        if (networkType == NetworkType.NETWORK_WIFI && status == OtaStatus.NEED_WIFI) {
            if (RsOtaAgent.getInstance().isDownloading) {
                RsOtaAgent.getInstance().resumeDownload(BaseApplication.globalContext)
            } else {
                beginDownload()
            }
        } else if (networkType != NetworkType.NETWORK_WIFI && status == OtaStatus.DOWNLOADING) {
            if (RsOtaAgent.getInstance().isDownloading
                && RsOtaManager.getInstance().updateEntity.autodl != 2
            ) {
                RsOtaAgent.getInstance().pauseDownload(BaseApplication.globalContext)
            }
        } else if (status == OtaStatus.DOWNLOAD_FAIL
            && (networkType == NetworkType.NETWORK_WIFI
                    || RsOtaManager.getInstance().updateEntity.autodl == 2)
        ) {
            beginDownload()
        }
    }

    /**
     * Pauses any active download whatever autodl is; the status change is left to onDownloadPause.
     */
    override fun onNetDisconnected() {
        if (RsOtaAgent.getInstance().isDownloading) {
            RsOtaAgent.getInstance().pauseDownload(BaseApplication.globalContext)
        }
    }
}

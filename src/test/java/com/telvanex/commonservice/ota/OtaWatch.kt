package com.telvanex.commonservice.ota

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.RecoverySystem
import android.os.UpdateEngine
import android.os.UpdateEngineCallback
import com.quatelix.ota.custmor.base.RsResourceManager
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.callbacks.ota.OtaUiFlowObserver
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.ota.OtaStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

/**
 * TestWatch made ready for a firmware update: the update-server stand-in, which the SDK reaches
 * through ro.fota.pullurl / ro.fota.posturl, a battery level, free memory and storage, and the
 * activation the cloud stand-in reports.
 */
object OtaWatch {
    val firmware: ByteArray = Random(9).nextBytes(300_000)
    lateinit var server: OtaStandIn
    val app get() = TestWatch.app

    /** Stand-in first (configured by [server]), then the watch; Wi-Fi comes up last, as on boot. */
    fun setUp(activated: Boolean = true, battery: Int = 80, wifi: Boolean = true, server: OtaStandIn.() -> Unit = {}): OtaStandIn {
        this.server = OtaStandIn().start().apply { firmware = this@OtaWatch.firmware }.apply(server)
        ShadowSystemProperties.override("ro.fota.pullurl", this.server.checkUrl)
        ShadowSystemProperties.override("ro.fota.posturl", this.server.reportUrl)
        setBattery(battery)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // Objects of the JVM that a new process would have afresh.
        OtaManager.lastCheck = 0
        WatchStateChangeImpl.watchBaseInfo.inited = false
        ShadowRecoverySystem.installed.clear()
        ShadowUpdateEngine.applied.clear()
        ReflectionHelpers.setStaticField(RsResourceManager::class.java, "mContext", app)
        val cloud = TestWatch.setUp(wifi = false)
        if (activated) cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 0)
        WatchStateChangeImpl.watchBaseInfo.activated = activated
        if (wifi) TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        return this.server
    }

    fun setBattery(level: Int) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Wi-Fi lost, then mobile data only. */
    fun wifiOff() {
        TestWatch.setNetwork(null)
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
    }

    fun alarms(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == action }

    /** The downloaded firmware file of the stand-in's key. */
    fun file() = File(app.filesDir, "${server.key}.zip")

    /** Waits for a downloaded firmware: status DOWNLOAD_SUCCESS and the download reported (1601). */
    fun waitDownloaded(stages: Stages) = waitFor("download", 30000) {
        stages.last() == OtaStatus.DOWNLOAD_SUCCESS && 1601 in server.reports
    }

    private val registered = ArrayList<Stages>()

    fun tearDown() {
        registered.forEach { OtaManager.unRegisterObserver(it) }
        registered.clear()
        if (::server.isInitialized) server.close()
        TestWatch.tearDown()
    }

    /** A screen's view of OtaManager: every stage and argument, in order. */
    class Stages : OtaUiFlowObserver {
        val seen = CopyOnWriteArrayList<Pair<OtaStatus, Any?>>()
        override fun <T> onStageChange(status: OtaStatus, data: T?) { seen.add(status to data) }
        fun last() = seen.lastOrNull()?.first
        fun register() = apply { OtaManager.registerObserver(this); registered.add(this) }
    }
}

/** RecoverySystem of the device: the package handed over for the reboot into recovery. */
@Implements(RecoverySystem::class)
class ShadowRecoverySystem {
    companion object {
        val installed = CopyOnWriteArrayList<File>()

        @JvmStatic @Implementation
        fun installPackage(context: Context, packageFile: File) { installed.add(packageFile) }
    }
}

/** update_engine of an A/B device: applies the payload at once, reporting progress and success. */
@Implements(value = UpdateEngine::class, isInAndroidSdk = false)
class ShadowUpdateEngine {
    private var callback: UpdateEngineCallback? = null

    @Implementation fun __constructor__() {}

    @Implementation fun bind(callback: UpdateEngineCallback): Boolean { this.callback = callback; return true }

    @Implementation fun unbind(): Boolean { callback = null; return true }

    @Implementation
    fun applyPayload(url: String, offset: Long, size: Long, headerKeyValuePairs: Array<String>) {
        applied.add(listOf(url, offset, size, headerKeyValuePairs.toList()))
        callback!!.onStatusUpdate(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0.5f)
        callback!!.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.SUCCESS)
    }

    companion object { val applied = CopyOnWriteArrayList<List<Any>>() }
}

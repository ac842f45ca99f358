/*
 * Prepares the Robolectric watch for OTA update tests and records every stage change that
 * OtaManager sends to its UI observers. setUp starts a fresh OtaStandIn, points the ro.fota
 * properties at it, and gives the device battery, memory and storage room. It then resets
 * singleton state that survives between tests and starts the watch with Wi-Fi off, turning Wi-Fi
 * on last. [seen] is cleared just before Wi-Fi comes up, so it holds only what follows; tearDown
 * unregisters the observer and closes the server. The two shadows replace RecoverySystem and
 * UpdateEngine so that installs are only recorded, in their companion lists.
 */
package com.telvanex.commonservice.ota

import android.app.*
import android.content.*
import android.net.ConnectivityManager.*
import android.os.*
import com.quatelix.ota.custmor.base.RsResourceManager
import com.quatelix.ota.main.RsOtaAgent
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.modules.WatchStateChangeImpl.watchBaseInfo
import com.telvanex.commonservice.modules.callbacks.ota.OtaUiFlowObserver
import com.telvanex.stubs.ota.OtaStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*

/** TestWatch ready for an update: the update-server stand-in (ro.fota.*), battery, memory, storage; [seen]: what screens are told. */
object OtaWatch : OtaUiFlowObserver {
    // Fixed seed 9, so every run and every server gets the same 300,000 bytes; setUp hands them to
    // each new server.
    val firmware = Random(9).nextBytes(300_000)
    // Assigned only by setUp; reading it, or [file], before setUp throws
    // UninitializedPropertyAccessException.
    lateinit var server: OtaStandIn
    val app get() = TestWatch.app
    // A CopyOnWriteArrayList, so a test can iterate it while callbacks add entries without a
    // ConcurrentModificationException.
    val seen = CopyOnWriteArrayList<Pair<OtaStatus, Any?>>()
    // A getter, so the path is filesDir/<key>.zip of whichever server setUp created last.
    val file get() = File(app.filesDir, "${server.key}.zip")

    // Keeps the order of arrival; data is stored as given, null included.
    override fun <T> onStageChange(status: OtaStatus, data: T?) { seen.add(status to data) }

    /** The stand-in (as [server] sets it), then the watch; Wi-Fi last, as after boot. */
    fun setUp(activated: Boolean = true, observe: Boolean = true, server: OtaStandIn.() -> Unit = {}): OtaStandIn {
        // The firmware is set before the caller's block runs, so the block can still replace it.
        this.server = OtaStandIn().start().apply { firmware = this@OtaWatch.firmware }.apply(server)
        ShadowSystemProperties.override("ro.fota.pullurl", this.server.checkUrl)
        ShadowSystemProperties.override("ro.fota.posturl", this.server.reportUrl)
        setBattery(80)
        // 1 shl 30 gives 1 GiB of available memory.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        // 1,000,000 total, free and available blocks on "/".
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // What a new process has afresh (the JVM keeps objects across tests).
        OtaManager.lastCheck = 0
        watchBaseInfo.inited = false
        // The static context would otherwise still be an earlier test's Application.
        setStaticField(RsResourceManager::class.java, "mContext", app)
        // Clears the checking, downloading and reporting flags on the agent's three parts, so a
        // run cut short in an earlier test does not leave one marked busy.
        for ((part, busy) in listOf("checker" to "checking", "downloader" to "downloading", "reporter" to "reporting"))
            setField(getField<Any>(RsOtaAgent.getInstance(), part), busy, false)
        ShadowRecoverySystem.installed.clear()
        ShadowUpdateEngine.applied.clear()
        // The watch starts without Wi-Fi, and its cloud status carries the activation flag given
        // here.
        TestWatch.setUp(wifi = false).status = mapOf("id" to "u1", "status" to activated, "sim" to 0)
        watchBaseInfo.activated = activated
        // With observe = false the test runs with no observer registered, and [seen] stays empty.
        if (observe) OtaManager.registerObserver(this)
        seen.clear()
        TestWatch.setNetwork(TYPE_WIFI)
        return this.server
    }

    fun setBattery(level: Int) {
        // With scale 100 the level reads as a percentage; idling the main looper lets receivers
        // handle it before this returns.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun wifiOff() {
        // Drops the network first rather than replacing Wi-Fi with mobile directly.
        TestWatch.setNetwork(null)
        TestWatch.setNetwork(TYPE_MOBILE)
    }

    // Alarms whose PendingIntent holds an intent with this action; empty if none.
    fun alarms(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == action }

    // single() fails unless exactly one such alarm is scheduled.
    fun alarm(name: String) = alarms("com.telvanex.action.$name").single()

    // Status of the latest stage change, or null before any.
    fun last() = seen.lastOrNull()?.first

    fun tearDown() {
        OtaManager.unRegisterObserver(this)
        // The guard lets tearDown run even when setUp failed before the server was assigned.
        if (::server.isInitialized) server.close()
        TestWatch.tearDown()
    }
}

/** The device's RecoverySystem: records the package instead of rebooting into recovery. */
@Implements(RecoverySystem::class)
class ShadowRecoverySystem {
    companion object {
        /**
         * Static, so it outlives each test; OtaWatch.setUp clears it.
         */
        val installed = CopyOnWriteArrayList<File>()

        @JvmStatic @Implementation
        fun installPackage(context: Context, packageFile: File) { installed.add(packageFile) }
    }
}

/** update_engine of an A/B device: records the payload, applied at once. */
@Implements(value = UpdateEngine::class, isInAndroidSdk = false)
class ShadowUpdateEngine {
    /**
     * Set by bind; applyPayload before bind would throw.
     */
    private lateinit var callback: UpdateEngineCallback

    /**
     * An empty body, so constructing an UpdateEngine does none of the real setup.
     */
    @Implementation fun __constructor__() {}
    /**
     * Reports the bind as successful and keeps the callback for applyPayload.
     */
    @Implementation fun bind(callback: UpdateEngineCallback) = true.also { this.callback = callback }
    @Implementation fun unbind() = true

    @Implementation
    fun applyPayload(url: String, offset: Long, size: Long, props: Array<String>) {
        applied.add(listOf(url, offset, size, props.toList()))
        // Completes synchronously with SUCCESS, so the caller's callback runs before applyPayload
        // returns.
        callback.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.SUCCESS)
    }

    /**
     * Shared by all instances and cleared by OtaWatch.setUp.
     */
    companion object { val applied = CopyOnWriteArrayList<List<Any>>() }
}

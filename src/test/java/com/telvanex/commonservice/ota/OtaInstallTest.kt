package com.telvanex.commonservice.ota

import android.net.ConnectivityManager
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsUiStage
import com.quatelix.ota.main.RsUserData
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.waitFor
import java.io.ByteArrayOutputStream
import java.time.LocalTime
import java.util.Calendar
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRecoverySystem::class, ShadowUpdateEngine::class])
class OtaInstallTest {
    private val stages = OtaWatch.Stages()
    private val stage get() = RsUiStage.getInstance().getUIStage()
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @After
    fun tearDown() = OtaWatch.tearDown()

    /**
     * "Later" arms the night alarm; at night a battery under 35 holds the install, above it the
     * package goes to recovery (stage 52). Checks meanwhile each end. After the reboot into the
     * package's version, the app's start verifies it and, once a network is there, reports 1600
     * once.
     */
    @Test
    fun installAtNightThenVerifiedAfterReboot() {
        val server = OtaWatch.setUp()
        stages.register()
        OtaWatch.waitDownloaded(stages)
        XPAlarmManager.setOtaAlarm()
        val night = OtaWatch.alarms("com.telvanex.action.OTA").single().operation!!
        OtaWatch.setBattery(20)
        night.send()
        idle()
        assertEquals(OtaStatus.CHECK_FAIL to 18, stages.seen.last())
        OtaWatch.setBattery(80)
        night.send()
        waitFor("install") { ShadowRecoverySystem.installed.isNotEmpty() }
        assertEquals(OtaWatch.file().path, ShadowRecoverySystem.installed.single().path)
        assertEquals(52, stage)

        val check = OtaWatch.alarms("com.telvanex.action.OTA_CHECK").single().operation!!
        for (n in 2..3) {
            OtaManager.lastCheck -= 13 * 3600 * 1000L
            check.send()
            waitFor("check $n") { server.checks.size == n && stages.last() == OtaStatus.CHECK_SUCCESS }
        }

        ShadowBuild.setId(server.version)
        TestWatch.setNetwork(null)
        OtaManager.initOta()
        assertEquals(57, stage)
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor("install reported") { 1600 in server.reports && !RsUserData.getInstance().needReport }
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        Thread.sleep(500)
        idle()
        assertEquals(listOf(1601, 1600), server.reports)
    }

    /**
     * On an A/B device (config.xml is_ab_mode) a forced update installs once downloaded:
     * update_engine gets payload.bin's place in the package and payload_properties.txt, and the
     * install ends at stage 61. A boot still on the old version is reported as failed (1602).
     */
    @Test
    fun abInstallAppliesThePayloadAndAFailedBootIsReported() {
        ReflectionHelpers.getField<HashMap<String, String>>(RsConfiguration.getInstance(), "settings")["is_ab_mode"] = "true"
        val payload = Random(5).nextBytes(50_000)
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("payload_properties.txt"))
                it.write("FILE_HASH=aGFzaA==\nFILE_SIZE=50000\n".toByteArray())
                it.putNextEntry(ZipEntry("payload.bin").apply {
                    method = ZipEntry.STORED
                    size = 50_000
                    crc = CRC32().apply { update(payload) }.value
                })
                it.write(payload)
            }
        }.toByteArray()
        val offset = (0..zip.size - 64).first { i -> (0 until 64).all { zip[i + it] == payload[it] } }
        val server = OtaWatch.setUp { firmware = zip; force = 1 }
        waitFor("payload applied", 30000) { ShadowUpdateEngine.applied.isNotEmpty() }
        assertEquals(listOf("file://" + OtaWatch.file().path, offset.toLong(), 50_000L,
            listOf("FILE_HASH=aGFzaA==", "FILE_SIZE=50000")), ShadowUpdateEngine.applied.single())
        assertEquals(61, stage)

        ShadowBuild.setId("W1.0")
        RsInstallManger.getInstance().installResultVerify()
        waitFor("failure reported") { 1602 in server.reports }
        assertEquals(57, stage)
    }

    /**
     * Rules of the check: a battery under 35 holds it; an install hour other than now arms the
     * check for that hour instead of downloading. When that hour has come (the server's window
     * now holds the current hour) the check downloads and the SDK installs at once.
     */
    @Test
    fun batteryUnder35AndTheInstallHourHoldTheUpdate() {
        while (LocalTime.now().let { it.minute == 59 && it.second > 30 }) Thread.sleep(1000)
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        val server = OtaWatch.setUp(battery = 20) { installHours = listOf((hour + 1) % 24) }
        stages.register()
        waitFor("battery gate") { stages.seen.lastOrNull() == (OtaStatus.CHECK_FAIL to 18) }

        OtaWatch.setBattery(80)
        OtaManager.lastCheck -= 13 * 3600 * 1000L
        OtaWatch.alarms("com.telvanex.action.OTA_CHECK").single().operation!!.send()
        waitFor("install hour gate") { server.checks.size >= 2 && stages.seen.last() == (OtaStatus.CHECK_FAIL to -1) }
        val atHour = OtaWatch.alarms("com.telvanex.action.OTA_CHECK").single()
        assertEquals((hour + 1) % 24, Calendar.getInstance().apply { timeInMillis = atHour.triggerAtTime }[Calendar.HOUR_OF_DAY])
        assertTrue(server.downloads.isEmpty())

        server.installHours = listOf(hour)
        atHour.operation!!.send()
        waitFor("install in the window", 30000) { ShadowRecoverySystem.installed.isNotEmpty() }
        assertEquals(listOf(1601), server.reports)
        assertEquals(52, stage)
    }
}

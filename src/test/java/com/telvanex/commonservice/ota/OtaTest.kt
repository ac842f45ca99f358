/*
 * Drives the OTA SDK and the watch's OTA code under Robolectric, with RecoverySystem and
 * UpdateEngine shadowed so that installs are recorded rather than run. OtaWatch sets up the watch
 * and an OTA server whose setUp lambda picks the firmware, download cuts, force flags and install
 * hours; tests then read the server's recorded checks, download Range headers and reports,
 * together with the SDK's UI stage, its alarms and the notification. The tests cover when checks
 * run, pausing and resuming downloads, MD5 checks, the night install and its verification after
 * reboot, A/B payloads, install windows, forced updates, the install alarm's date, XML parsing and
 * the screens. Most waits poll with waitFor, since the SDK finishes its work asynchronously.
 */
package com.telvanex.commonservice.ota

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager.TYPE_WIFI
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos.QOS0
import com.quatelix.ota.common.PermissionUtil
import com.quatelix.ota.custmor.base.InstallTimeScheduler
import com.quatelix.ota.https.TorchOtaSession
import com.quatelix.ota.https.RsNetStateHelpers
import com.quatelix.ota.main.*
import com.telvanex.commonservice.*
import com.telvanex.commonservice.modules.*
import com.telvanex.commonservice.modules.OtaStatus.*
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.ui.activity.*
import com.telvanex.commonservice.ui.fragment.*
import com.telvanex.commonservice.ui.view.CircleProgressBar
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.*
import java.time.LocalTime
import java.util.*
import java.util.Calendar.*
import java.util.concurrent.CountDownLatch
import java.util.zip.*
import kotlin.random.Random
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRecoverySystem::class, ShadowUpdateEngine::class])
class OtaTest {
    /**
     * A short alias for OtaWatch; w.tearDown runs after every test.
     */
    private val w = OtaWatch
    /**
     * A getter, so each read gives the SDK's current stage rather than its value at construction.
     */
    private val stage get() = RsUiStage.getInstance().getUIStage()
    private val installed = ShadowRecoverySystem.installed
    /**
     * Notification id 1, read anew on every access; null while none is posted.
     */
    private val notification get() = shadowOf(w.app.getSystemService(NotificationManager::class.java)).getNotification(1)
    /**
     * Moves lastCheck 13 hours (46,800,000 ms) into the past; the tests call it before each
     * OTA_CHECK alarm they fire.
     */
    private fun dayLater() { OtaManager.lastCheck -= 13 * 3600 * 1000L }
    /**
     * Sends the PendingIntent of the alarm armed for this action; the !! fails when that alarm has
     * no operation.
     */
    private fun fire(action: String) = w.alarm(action).operation!!.send()
    /**
     * Done only when the last status is DOWNLOAD_SUCCESS and the server has also received report
     * 1601.
     */
    private fun downloaded() = waitFor("download", 30000) { w.last() == DOWNLOAD_SUCCESS && 1601 in w.server.reports }

    @After
    fun tearDown() = w.tearDown()

    /** Checks at network up (not activated: turned down), at activation (push 1040: notified, no screen open), at the OTA_CHECK alarm; the SDK's repeating check alarm goes when cancelled. */
    @Test
    fun checkAtNetworkActivationAndAlarm() {
        // The watch is not activated at first, so the check at network up brings no notification.
        val server = w.setUp(activated = false, observe = false) { autodl = 0 }
        waitFor("check at network up") { stage == 49 }
        assertTrue(server.checks[0].contains("\"devid\":\"IMEI:${TestWatch.IMEI}\""))
        assertNull(notification)
        TestWatch.init()
        // The activated status is set before push 1040 so that the activation handler reads it.
        TestWatch.cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 0)
        XpTopic("t", QOS0).onMessage(AWSIotMessage("t", QOS0, """{"data":{"xpEt":"1040","xpPushId":"p1"}}"""))
        waitFor("check after activation", 20000) { notification != null }
        // Two checks by now, one at network up and one at activation, and the entity holds the
        // version the server offered.
        assertEquals(listOf(2, "W1.1"), listOf(server.checks.size, RsOtaManager.getInstance().updateEntity.version))
        dayLater()
        fire("OTA_CHECK")
        waitFor("check at the alarm") { server.checks.size == 3 }
        // Exactly one repeating check alarm from the SDK, and none after cancelAutoUpdate.
        assertEquals(1, w.alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).size)
        RsOtaAgent.getInstance().cancelAutoUpdate(w.app)
        assertTrue(w.alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).isEmpty())
    }

    /** Neither the appid property nor the manifest's meta-data: the check still goes out, appid "unknown". */
    @Test
    fun checkWithoutAppIdMetaDataSendsUnknown() {
        // Clears the meta-data before setUp, so the SDK finds neither the property nor the
        // meta-data when it builds its first check.
        shadowOf(w.app.packageManager).getInternalMutablePackageInfo(w.app.packageName).applicationInfo!!.metaData = null
        val server = w.setUp(activated = false, observe = false) { autodl = 0 }
        waitFor("check") { server.checks.isNotEmpty() }
        // The body is passed as the message so that a failure prints what was sent.
        assertTrue(server.checks[0], server.checks[0].contains("\"appid\":\"unknown\""))
    }

    /** The SDK's chmod755 leaves an update file readable by the installer, writable by no other app. */
    @Test
    fun chmodLeavesTheUpdateFileReadableNotWorldWritable() {
        // Created readable by its owner only, so OTHERS_READ can only come from chmod755.
        val file = Files.createTempFile("update", ".zip") // rw-------
        assertTrue(PermissionUtil.chmod755(file.toString(), false))
        // Polled, so the check still holds if the permission change lands after chmod755 has
        // returned.
        waitFor("chmod") { OTHERS_READ in Files.getPosixFilePermissions(file) }
        assertFalse(OTHERS_WRITE in Files.getPosixFilePermissions(file))
        Files.delete(file)
    }

    /** Wi-Fi lost mid-download (link reset) pauses it; back, it resumes with Range, MD5 checked, 1601 reported. */
    @Test
    fun downloadPausesWithoutWifiAndResumesWithRange() {
        // The server sends 100,000 bytes and then holds the connection until release().
        val server = w.setUp { cutAfter = 100_000 }
        waitFor("first part", 20000) { w.file.length() == 100_000L }
        // Wi-Fi goes off before the held connection ends, so the download finds no Wi-Fi when the
        // transfer breaks.
        w.wifiOff()
        server.release()
        waitFor("paused", 20000) { w.last() == NEED_WIFI && server.downloads.size == 2 }
        TestWatch.setNetwork(TYPE_WIFI)
        downloaded()
        // The first request has no Range; the second asks from byte 100,000, exactly where the
        // first part ended.
        assertEquals(listOf("", "bytes=100000-300000"), server.downloads)
        // Bytes equal to the firmware prove the two parts were joined at the right offset.
        assertArrayEquals(w.firmware, w.file.readBytes())
    }

    /** A body ending early (orderly close) is fetched on with Range; a server ignoring Range sends it whole (200), written from the start. */
    @Test
    fun shortBodyIsFetchedOnAndAWholeBodyWrittenFromTheStart() {
        // resetCut = false ends the first part with an orderly close instead of a link reset.
        val server = w.setUp { cutAfter = 100_000; resetCut = false }
        waitFor("first part", 20000) { w.file.length() == 100_000L }
        // The follow-up request still carries Range, as asserted below, but gets the whole body
        // with 200.
        server.ignoreRange = true
        server.release()
        downloaded()
        assertEquals(listOf("", "bytes=100000-300000"), server.downloads)
        // Matching bytes show the whole body overwrote the file from byte 0 instead of being
        // appended after the first 100,000 bytes.
        assertArrayEquals(w.firmware, w.file.readBytes())
    }

    /** A download paused on Wi-Fi (as the no-progress timeout does) goes on when a screen resumes it. */
    @Test
    fun resumeGoesOnWithAPausedDownload() {
        val server = w.setUp { cutAfter = 100_000 }
        waitFor("first part", 20000) { w.file.length() == 100_000L }
        // Paused through the SDK while the server still holds the first part.
        RsOtaAgent.getInstance().pauseDownload(w.app)
        server.release()
        waitFor("paused", 20000) { RsOtaManager.getInstance().updateEntity.state == 4 }
        // The watch-side resume is what must restart the paused download.
        OtaManager.resumeDownload()
        downloaded()
    }

    /** A download failing its MD5 is reported (1606) and dropped; the retry fetches it whole. */
    @Test
    fun md5MismatchIsReportedAndTheRetryDownloadsAgain() {
        // The server corrupts the next body it sends, so its MD5 check fails.
        val server = w.setUp { corruptNext = true }
        waitFor("MD5 mismatch", 20000) { w.seen.lastOrNull() == DOWNLOAD_FAIL to 1606 && 1606 in server.reports }
        // The failed file is deleted, so the retry has no part to resume from.
        assertFalse(w.file.exists())
        // Bringing Wi-Fi back starts the retry.
        TestWatch.setNetwork(TYPE_WIFI)
        downloaded()
        // Both requests lack Range: the retry fetched the file from its start.
        assertEquals(listOf("", ""), server.downloads)
        assertArrayEquals(w.firmware, w.file.readBytes())
    }

    /** Night install to recovery (stage 52), checks meanwhile end; after the reboot the start verifies it and drops the package, 1600 reported when online. */
    @Test
    fun installAtNightThenVerifiedAfterReboot() {
        val server = w.setUp()
        downloaded()
        // Arms the OTA alarm, which is then fired at once instead of waiting for the night.
        XPAlarmManager.setOtaAlarm()
        fire("OTA")
        waitFor("install") { installed.isNotEmpty() }
        // The recovery install got the downloaded file's path, and the stage is 52.
        assertEquals(listOf(w.file.path, 52), listOf(installed.single().path, stage))
        // Checks for n = 2 and n = 3 must still succeed while the install is pending.
        for (n in 2..3) {
            dayLater()
            fire("OTA_CHECK")
            waitFor("check $n") { server.checks.size == n && w.last() == CHECK_SUCCESS }
        }
        // Setting the build id to the offered version makes the start look like a reboot into the
        // new firmware; with no network, the report has to wait.
        ShadowBuild.setId(server.version)
        TestWatch.setNetwork(null)
        OtaManager.initOta()
        // initOta has already dropped the package before the network comes back.
        assertNull(RsOtaManager.getInstance().updateEntity)
        TestWatch.setNetwork(TYPE_WIFI)
        // needReport false shows the pending report was sent and cleared once Wi-Fi returned.
        waitFor("install reported") { 1600 in server.reports && !RsUserData.getInstance().needReport }
        // The download report comes first, then the install report.
        assertEquals(listOf(1601, 1600), server.reports)
    }

    /** A/B (is_ab_mode), forced: update_engine applies payload.bin, stage 61; a boot on the old version reports 1602. */
    @Test
    fun abInstallAppliesThePayloadAndAFailedBootIsReported() {
        // Switches A/B mode on through reflection on RsConfiguration's private settings map.
        ReflectionHelpers.getField<HashMap<String, String>>(RsConfiguration.getInstance(), "settings")["is_ab_mode"] = "true"
        val payload = Random(5).nextBytes(50_000)
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("payload_properties.txt"))
                it.write("FILE_SIZE=50000\n".toByteArray())
                // A STORED entry needs its size and CRC set before it is written, or
                // ZipOutputStream throws; storing it also keeps payload.bin's bytes unchanged
                // inside the zip.
                it.putNextEntry(ZipEntry("payload.bin").apply { method = ZipEntry.STORED; size = 50_000; crc = CRC32().apply { update(payload) }.value })
                it.write(payload)
            }
        }.toByteArray()
        // Finds where payload.bin's data starts in the zip, taking the first 64-byte match with
        // the payload's head; the range ends at zip.size - 64 so that i + 63 stays in bounds.
        val offset = (0..zip.size - 64).first { i -> (0 until 64).all { zip[i + it] == payload[it] } }
        val server = w.setUp { firmware = zip; force = 1 }
        waitFor("payload applied", 30000) { ShadowUpdateEngine.applied.isNotEmpty() }
        // update_engine receives the file URL, the data offset, a length of 50,000 bytes and the
        // property lines.
        assertEquals(listOf("file://" + w.file.path, offset.toLong(), 50_000L, listOf("FILE_SIZE=50000")), ShadowUpdateEngine.applied.single())
        assertEquals(61, stage)
        // Booting with the old build id makes installResultVerify treat the update as failed.
        ShadowBuild.setId("W1.0")
        RsInstallManger.getInstance().installResultVerify()
        waitFor("failure reported") { 1602 in server.reports }
    }

    /** An install hour not now arms the check for that hour; then in the window the SDK installs at once. */
    @Test
    fun installHourHoldsTheUpdateTillItsWindow() {
        // Waits past the last 30 seconds of an hour, e.g. from 10:59:45 until 11:00, so that hour
        // + 1 is still the next hour throughout the test.
        while (LocalTime.now().let { it.minute == 59 && it.second > 30 }) Thread.sleep(1000)
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The only install hour is the next one, wrapping from 23 to 0.
        val server = w.setUp { installHours = listOf((hour + 1) % 24) }
        // The gate ends the check with CHECK_FAIL and -1, and nothing is downloaded.
        waitFor("install hour gate") { w.seen.lastOrNull() == CHECK_FAIL to -1 }
        val atHour = w.alarm("OTA_CHECK")
        // The OTA_CHECK alarm is armed for that next hour.
        assertEquals((hour + 1) % 24, Calendar.getInstance().apply { timeInMillis = atHour.triggerAtTime }[Calendar.HOUR_OF_DAY])
        assertTrue(server.downloads.isEmpty())
        // Once the install hours include the current hour, firing the held alarm downloads and
        // installs at once.
        server.installHours = listOf(hour)
        atHour.operation!!.send()
        waitFor("install in the window", 30000) { installed.isNotEmpty() }
        // Only 1601 has been reported; the recovery install at stage 52 is not yet reported.
        assertEquals(listOf(listOf(1601), 52), listOf(server.reports, stage))
    }

    /** A forced update (key_force_update, force 1, remind 1) installs only past the install check: not with the battery under 30. */
    @Test
    fun forcedUpdateWaitsForTheInstallCheck() {
        // Turns key_force_update on through reflection before setUp.
        ReflectionHelpers.getField<HashMap<String, String>>(RsConfiguration.getInstance(), "settings")["key_force_update"] = "true"
        w.setUp()
        downloaded()
        RsOtaManager.getInstance().updateEntity.apply { forceUpdate = 1; remindType = 1 }
        // 20 is under the install check's battery limit of 30.
        w.setBattery(20)
        RsOtaManager.getInstance().forceUpdate()
        // No install was recorded for the forced update.
        assertTrue(installed.isEmpty())
    }

    /** The install alarm goes to the next listed time: a week on (only weekday today, its hour past), a later listed day this month (today listed, hour past), a later month's first listed day (where the date has them). */
    @Test
    fun installAlarmIsSetForTheNextListedTime() {
        val now = Calendar.getInstance()
        // The test is skipped, not failed, at hours 0 and 23.
        Assume.assumeTrue(now[HOUR_OF_DAY] in 1..22)
        // No firmware is offered, so the update entity is the one each case below sets.
        w.setUp { firmware = null }
        val (month, day) = now[MONTH] + 1 to now[DAY_OF_MONTH]
        // Sets a package with install hour 0 and the given month, days and weekdays as the update
        // entity, runs isInstallNow, and reads the single INSTALL_ALARM as month (1-based), day
        // and hour.
        fun next(months: Int?, days: IntArray?, weekdays: IntArray?) = RsFwUpdatePackage().run {
            serverInstall = true
            installMonth = months?.let { intArrayOf(it) }
            installCalendarDay = days
            installWeekDay = weekdays
            installHour = intArrayOf(0)
            RsOtaManager.getInstance().updateEntity = this
            InstallTimeScheduler.getInstance().isInstallNow()
            val at = Calendar.getInstance().apply { timeInMillis = w.alarms(InstallTimeScheduler.INSTALL_ALARM).single().triggerAtTime }
            // MONTH counts from 0, so 1 is added to compare with month.
            listOf(at[MONTH] + 1, at[DAY_OF_MONTH], at[HOUR_OF_DAY])
        }
        val weekOn = (now.clone() as Calendar).apply { add(DAY_OF_MONTH, 7) }
        // Maps Calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) one step back, e.g. Monday 2 to 1
        // and Sunday 1 to 7; the scheduler must take that value as today, with hour 0 already
        // past, so the alarm lands a week on.
        assertEquals(listOf(weekOn[MONTH] + 1, weekOn[DAY_OF_MONTH], 0), next(null, null, intArrayOf((now[DAY_OF_WEEK] + 5) % 7 + 1)))
        // Only when tomorrow is in this month: with today's hour 0 already past, tomorrow is the
        // next listed time.
        if (day < now.getActualMaximum(DAY_OF_MONTH)) assertEquals(listOf(month, day + 1, 0), next(month, intArrayOf(day, day + 1), null))
        // Only before December: the 1st is the first listed day of next month.
        if (month < 12) assertEquals(listOf(month + 1, 1, 0), next(month + 1, intArrayOf(1, 28), null))
    }

    /** An XML sync reply with a bad number is a failed sync (null), not a partial package; the SDK's network listener registers. */
    @Test
    fun badXmlSyncReplyAndNetworkListener() {
        // Reached through reflection; invoked with a null receiver, so the method is static.
        val parse = TorchOtaSession::class.java.getDeclaredMethod("parsSyncResponseXML", Context::class.java, String::class.java)
        parse.isAccessible = true
        // SIZE holds the non-numeric "x", so the whole reply parses to null.
        assertNull(parse.invoke(null, w.app, """<rsota><parm name="CODE" value="k"/><parm name="SIZE" value="x"/></rsota>"""))
        RsNetStateHelpers.getInstance().listen(w.app)
        // listen registered the SDK's ConnectivityReceiver; unListen removes it again.
        assertTrue(shadowOf(w.app).registeredReceivers.any { it.broadcastReceiver.javaClass.simpleName == "ConnectivityReceiver" })
        RsNetStateHelpers.getInstance().unListen()
    }

    /**
     * Takes and consumes the intent the app started most recently, then runs the activity through
     * setup.
     */
    private fun open(cls: Class<out FragmentActivity>) = Robolectric.buildActivity(cls, shadowOf(w.app).nextStartedActivity).setup()
    private fun check() = Robolectric.buildActivity(OtaCheckActivity::class.java).setup()
    /**
     * The fragment currently in R.id.content, which tells which stage the screen shows.
     */
    private fun ActivityController<out FragmentActivity>.shown() = get().supportFragmentManager.findFragmentById(R.id.content)
    private fun <T : View> ActivityController<out FragmentActivity>.view(id: Int) = get().findViewById<T>(id)!!
    /**
     * Runs the activity through pause, stop and destroy so that it no longer counts as open.
     */
    private fun ActivityController<out FragmentActivity>.close() = pause().stop().destroy()

    /** Each screen, OtaCheckActivity's fragment per stage (battery under 35: low battery), a notification once no screen is open. */
    @Test
    fun screensFollowTheUpdate() {
        // autodl = 2 makes the check start ForceUpdateActivity without any screen asking for it.
        val server = w.setUp(observe = false) { autodl = 2 }
        // peek leaves the intent in place so that open() can consume it.
        waitFor("forced") { shadowOf(w.app).peekNextStartedActivity()?.component?.className == ForceUpdateActivity::class.java.name }
        val force = open(ForceUpdateActivity::class.java)
        waitFor("notice") { force.shown() is OtaForceUpdateNotifyFragment }
        force.view<View>(R.id.button_cancel).performClick()
        assertTrue(force.get().isFinishing)
        force.close()
        // Cleared so that the wait below only passes on a notification from the next check.
        w.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        server.autodl = 0
        dayLater()
        fire("OTA_CHECK")
        waitFor("notification") { notification != null }

        // With no firmware offered, the check screen ends on up to date.
        server.firmware = null
        var screen = check()
        // Opening the check screen removes the notification.
        assertNull(notification)
        waitFor("up to date") { server.checks.size == 3 && screen.shown() is OtaCheckUpToDateFragment }
        screen.close()
        w.setBattery(34)
        server.firmware = w.firmware
        // The latch holds the server's check so that OtaCheckingFragment stays on screen until
        // countDown.
        server.holdChecks = CountDownLatch(1)
        screen = check()
        waitFor("checking") { screen.shown() is OtaCheckingFragment }
        server.holdChecks!!.countDown()
        // A battery of 34, under 35, leads to the low battery fragment.
        waitFor("low battery") { screen.shown() is OtaCheckLowBatteryFragment }
        screen.close()

        w.setBattery(80)
        w.wifiOff()
        // The server holds at 150,000 bytes, shown as 50% on the progress bar and text.
        server.cutAfter = 150_000
        screen = check()
        waitFor("new version") { screen.shown() is OtaCheckSuccessFragment }
        assertEquals("Version W1.1", screen.view<TextView>(R.id.version).text.toString())
        // Confirming without Wi-Fi leads to the need Wi-Fi fragment; Wi-Fi coming back starts the
        // download.
        screen.view<View>(R.id.button_sure).performClick()
        waitFor("need Wi-Fi") { screen.shown() is OtaCheckNeedWifiFragment }
        TestWatch.setNetwork(TYPE_WIFI)
        waitFor("progress", 20000) { screen.shown() is OtaDownloadingFragment && screen.view<CircleProgressBar>(R.id.downing_progress).progress == 50 }
        assertEquals("50%", screen.view<TextView>(R.id.tv_progress).text.toString())
        server.release()
        waitFor("ready to install", 30000) { screen.shown() is OtaReadyToInstallFragment }
        // Choosing to install later closes the screen.
        screen.view<View>(R.id.btn_install_later).performClick()
        assertTrue(screen.get().isFinishing)
        w.alarm("OTA")
        // Opens the next started activity, which must be OtaInstallOverNightActivity; its OK
        // button finishes it.
        val night = open(OtaInstallOverNightActivity::class.java)
        assertEquals(OtaInstallOverNightActivity::class.java.name, night.intent.component!!.className)
        night.view<View>(R.id.button_ok).performClick()
        assertTrue(night.get().isFinishing)
    }
}

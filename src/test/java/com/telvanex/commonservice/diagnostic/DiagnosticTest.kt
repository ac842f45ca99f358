/*
 * Robolectric tests of the diagnostic log tool. Turning the switch on sets offline logging and the
 * LOGGING status and shows ongoing notice 8. Turning it off starts the running screen, which zips
 * the properties and log folders into /sdcard/<IMEI>_<yyyyMMddHHmm>.zip and sets WAIT_UPLOAD. The
 * tool activity swaps the switch, share, consent, need-wifi and done fragments from a view model
 * kept in vMStores["diagnostic"], and it starts the running and attention screens for result;
 * tests hand each result back with giveBack. Consent uploads the zip as a LOG file, saves its fid
 * and returns to IDLE. setUp writes three log files and clears the view-model store; tearDown
 * removes zips, logs and any /data or /cache folder the test made.
 */
package com.telvanex.commonservice.diagnostic

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemProperties
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.telvanex.commonservice.R
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.vMStores
import com.telvanex.commonservice.ui.activity.DiagnosticAttentionActivity
import com.telvanex.commonservice.ui.activity.DiagnosticRunningActivity
import com.telvanex.commonservice.ui.activity.DiagnosticToolActivity
import com.telvanex.commonservice.ui.fragment.diagnostic.*
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.ShellUtils
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    /**
     * Set in setUp from the value TestWatch.setUp returns.
     */
    private lateinit var cloud: CloudStandIn
    private val app get() = TestWatch.app
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notices get() = shadowOf(manager)
    /**
     * The statuses the tests see here are LOGGING, WAIT_UPLOAD, UPLOADING and IDLE.
     */
    private val status get() = Settings.Global.getString(app.contentResolver, "diagnostic_status")
    /**
     * Only files named <IMEI>_ in /sdcard count; orEmpty turns a null listing into an empty list.
     */
    private fun zips() = File("/sdcard").listFiles { f -> f.name.startsWith("${TestWatch.IMEI}_") }.orEmpty().toList()
    /**
     * The expected zip name for a time agoMs before now, to the minute; for example, 60000 gives
     * the previous minute's name.
     */
    private fun zipName(agoMs: Long) = "/sdcard/${TestWatch.IMEI}_${SimpleDateFormat("yyyyMMddHHmm").format(Date(System.currentTimeMillis() - agoMs))}.zip"
    /** Where the ROM's logger and the system leave logs; /data and /cache are removed after if made here. */
    private val made = listOf("/data", "/cache").filterNot { File(it).exists() }
    /**
     * Each log path with the text written to it; the zip test expects each one inside its own
     * inner zip.
     */
    private val logFiles = mapOf("/sdcard/LogCollector/main.log" to "main", "/data/anr/anr_1" to "anr", "/cache/recovery/last_log" to "recovery")

    @Before
    fun setUp() {
        cloud = TestWatch.setUp()
        vMStores.clear() // a new process: the view model reads diagnostic_status afresh
        zips().forEach { it.delete() }
        // Parent folders are created first, because /data, /cache and LogCollector may not exist.
        logFiles.forEach { (path, text) -> File(path).apply { parentFile!!.mkdirs(); writeText(text) } }
    }

    @After
    fun tearDown() {
        TestWatch.tearDown()
        zips().forEach { it.delete() }
        logFiles.keys.forEach { File(it).delete() }
        (made + "/sdcard/LogCollector").forEach { File(it).deleteRecursively() }
    }

    private fun tool() = Robolectric.buildActivity(DiagnosticToolActivity::class.java).setup().get()
    private fun shown(a: FragmentActivity) = a.supportFragmentManager.findFragmentById(R.id.content)
    private fun <T : android.view.View> Activity.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Idling the main looper applies posted fragment and LiveData changes before the caller
     * asserts.
     */
    private fun click(a: Activity, id: Int) { a.v<TextView>(id).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle() }
    private fun notice(): Notification? = notices.getNotification(8)

    /** Opens the screen the tool started for result; the running screen is run until it finishes. */
    private fun runForResult(tool: Activity, cls: Class<out Activity>): Activity {
        // Takes the pending for-result start, so a second call sees only a later one.
        val started = shadowOf(tool).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        val screen = Robolectric.buildActivity(cls, started.intent).setup().get()
        // Only the running screen is run until it finishes, for up to 30 s; the attention screen
        // is returned live so the test can click it.
        if (cls == DiagnosticRunningActivity::class.java) waitFor("$cls to finish", 30000) { screen.isFinishing }
        return screen
    }

    /**
     * Hands the screen's result code back to the tool against the screen's own intent, with no
     * data.
     */
    private fun giveBack(tool: Activity, screen: Activity) =
        shadowOf(tool).receiveResult(screen.intent, shadowOf(screen).resultCode, null)

    /** Logging on, then off: the running screen zips and the tool shows the share screen. */
    private fun zipped(): DiagnosticToolActivity {
        val tool = tool()
        click(tool, R.id.btn_switch)
        // The second click turns logging off, which starts the running screen.
        click(tool, R.id.btn_switch)
        giveBack(tool, runForResult(tool, DiagnosticRunningActivity::class.java))
        return tool
    }

    @Test
    fun toolSwitchesLoggingOnAndItsStatusSurvivesARestart() {
        val tool = tool()
        assertTrue(shown(tool) is DiagnosticSwitchFragment)
        click(tool, R.id.btn_switch)
        // Turning the switch on sets the offline-log property to "1" and the status to LOGGING.
        assertEquals("1", SystemProperties.get("persist.sys.offlinelog"))
        assertEquals("LOGGING", status)
        assertTrue(notice()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(DiagnosticToolActivity::class.java.name, shadowOf(notice()!!.contentIntent).savedIntent.component?.className)
        assertEquals(app.getString(R.string.diagnostic_tips_2), tool.v<TextView>(R.id.diagnostic_tips).text)

        // Restart: the notice is gone; boot puts it back, and the tool opens with logging on.
        manager.cancelAll()
        vMStores.clear()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The boot broadcast alone brings the notice back, from the stored LOGGING status.
        waitFor("the running notice after boot") { notice() != null }
        val again = tool()
        // The new view model reads the status again, so the switch opens checked.
        assertTrue(again.v<Switch>(R.id.btn_switch).isChecked)
        assertEquals("LOGGING", status)
    }

    @Test
    fun switchingOffZipsThePropertiesAndLogFoldersIntoTheImeiZip() {
        val tool = zipped()
        assertEquals("WAIT_UPLOAD", status)
        assertTrue(shown(tool) is DiagnosticShareFragment)
        // Once the zip is waiting, notice 8 stays but is no longer ongoing.
        assertEquals(0, notice()!!.flags and Notification.FLAG_ONGOING_EVENT) // pending, not running
        val zip = zips().single()
        // The twelve digits are the yyyyMMddHHmm stamp.
        assertTrue(zip.name.matches(Regex("${TestWatch.IMEI}_\\d{12}\\.zip")))
        val inner = mutableMapOf<String, String>()
        // Opens one level of nesting: each inner .zip entry is read and its files are keyed as
        // "outer/inner"; other entries are keyed by name.
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { e ->
                val bytes = z.readBytes()
                if (e.name.endsWith(".zip")) ZipInputStream(bytes.inputStream()).use { i ->
                    generateSequence { i.nextEntry }.forEach { inner["${e.name}/${it.name}"] = String(i.readBytes()) }
                } else inner[e.name] = String(bytes)
            }
        }
        // prop.txt is only checked for presence, because its content depends on the device
        // properties.
        assertTrue(inner.containsKey("prop.txt"))
        assertEquals(mapOf("LogCollector.zip/main.log" to "main", "anr.zip/anr_1" to "anr", "recovery.zip/last_log" to "recovery"),
            inner - "prop.txt")
        waitFor("the staging folder to go") { !File("/sdcard/Diagnostic").exists() }
    }

    /** FileUtil copies a tree into the output folder, keeps the source of a failed move, deletes a tree whole; cat reads an empty file as "". */
    @Test
    fun fileHelpersCopyMoveReadAndDeleteATree() {
        val dir = Files.createTempDirectory("logs").toFile()
        File(dir, "in/sub").mkdirs()
        File(dir, "in/a.log").writeText("a")
        File(dir, "in/sub/b.log").writeText("b")
        FileUtil.copyDir(File(dir, "in"), File(dir, "out").apply { mkdirs() })
        assertEquals(listOf("a", "b"), listOf(File(dir, "out/a.log").readText(), File(dir, "out/sub/b.log").readText()))
        // Renaming into a folder that does not exist throws IOException.
        assertThrows(IOException::class.java) { FileUtil.renameFile(File(dir, "in/a.log").path, File(dir, "none/a.log").path) }
        assertTrue(File(dir, "in/a.log").exists())
        assertEquals("", ShellUtils.cat(File(dir, "empty").apply { createNewFile() }.path))
        FileUtil.delete(dir)
        assertFalse(dir.exists())
    }

    @Test
    fun consentUploadsTheZipAsALogAndSavesIt() {
        TestWatch.init()
        val tool = zipped()
        // Read before the upload, because a finished upload deletes the zip.
        val bytes = zips().single().readBytes()
        click(tool, R.id.btn_now)
        assertTrue(shown(tool) is DiagnosticConsentFragment)
        click(tool, R.id.btn_consent)
        runForResult(tool, DiagnosticRunningActivity::class.java)
        val file = cloud.files.values.single()
        assertEquals(ChatFileType.LOG.ordinal, file.type)
        assertArrayEquals(bytes, file.bytes)
        val save = cloud.bodies("/v2/watch/log/save").single()
        // The save request carries the fid the cloud gave the uploaded file; the body is used as
        // the failure message.
        assertTrue(save, save.contains("\"fid\":\"${cloud.files.keys.single()}\""))
        assertEquals("IDLE", status)
        assertNull(notice())
        assertTrue(zips().isEmpty())
        assertTrue(shown(tool) is DiagnosticDoneFragment)
        // The done fragment gives way to the switch within 10 s.
        waitFor("the switch after the done screen", 10000) { shown(tool) is DiagnosticSwitchFragment }
    }

    @Test
    fun theDoneScreenLeftWithinFiveSecondsWaitsAgainOnReturn() {
        val tool = Robolectric.buildActivity(DiagnosticToolActivity::class.java).setup()
        // Uses the same store the tool uses, so this is the tool's own model.
        val model = ViewModelProvider(vMStores["diagnostic"]!!)[DiagnosticViewModel::class.java]
        // resetStatus(true) puts the tool on the done fragment.
        model.resetStatus(true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shown(tool.get()) is DiagnosticDoneFragment)
        tool.pause().stop()
        // Waits past 5 s while the tool is stopped.
        Thread.sleep(5500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(model.uploadDone.value!!) // nothing reset or refreshed while away
        tool.start().resume()
        waitFor("the switch after the done screen", 10000) { shown(tool.get()) is DiagnosticSwitchFragment }
    }

    @Test
    fun theScreensTrackAHeldKeySoItsLongPressArrives() {
        for (cls in listOf(DiagnosticToolActivity::class.java, DiagnosticAttentionActivity::class.java, DiagnosticRunningActivity::class.java)) {
            val screen = Robolectric.buildActivity(cls).setup().get()
            val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)
            screen.dispatchKeyEvent(down)
            assertTrue(cls.simpleName, screen.window.decorView.keyDispatcherState.isTracking(down))
        }
        // The running screen built here has nothing to zip; waiting for WAIT_UPLOAD keeps its
        // background work out of the next test.
        waitFor("the running screen's upload to find no log") { status == "WAIT_UPLOAD" }
    }

    @Test
    fun withoutWifiTheToolAsksForItThenUploads() {
        TestWatch.init()
        val tool = zipped()
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        click(tool, R.id.btn_now)
        click(tool, R.id.btn_consent)
        // Consent on mobile data sets UPLOADING and shows the need-wifi fragment instead of
        // uploading.
        assertEquals("UPLOADING", status)
        assertTrue(shown(tool) is DiagnosticNeedWifiFragment)
        click(tool, R.id.btn_upload)
        val wifi = shadowOf(tool).nextStartedActivityForResult.intent
        assertEquals("com.telvanex.xpsettings.Activity.WiFiActivity", wifi.component?.className)
        // The WiFi screen is asked, through needResult, to return a result.
        assertTrue(wifi.getBooleanExtra("needResult", false))
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        // Wifi is back and RESULT_OK arrives, so the tool goes on to the running screen, which
        // uploads once.
        shadowOf(tool).receiveResult(wifi, Activity.RESULT_OK, null)
        runForResult(tool, DiagnosticRunningActivity::class.java)
        assertEquals(1, cloud.bodies("/v2/watch/log/save").size)
        // The done screen's reset comes 5 s later; it must not fall into the next test.
        waitFor("the switch after the done screen", 10000) { shown(tool) is DiagnosticSwitchFragment }
    }

    @Test
    fun cancelLeadsToTheAttentionScreenWhoseDeleteRemovesTheLog() {
        val tool = zipped()
        click(tool, R.id.btn_now)
        click(tool, R.id.btn_cancel)
        // Cancel leaves the consent fragment in place and starts the attention screen.
        assertTrue(shown(tool) is DiagnosticConsentFragment)
        val attention = runForResult(tool, DiagnosticAttentionActivity::class.java)
        val text = attention.v<TextView>(R.id.text_checking)
        assertEquals(app.getString(R.string.attention_24h), text.text)
        click(attention, R.id.btn_delete)
        assertEquals(app.getString(R.string.attention_delete), text.text)
        // Cancelling the delete prompt returns to the 24-hour text.
        click(attention, R.id.btn_cancel) // not yet
        assertEquals(app.getString(R.string.attention_24h), text.text)
        click(attention, R.id.btn_delete)
        click(attention, R.id.btn_ok)
        assertTrue(attention.isFinishing)
        // Deleting removes the zip, sets IDLE and removes the notice.
        waitFor("the log to be deleted") { zips().isEmpty() }
        assertEquals("IDLE", status)
        assertNull(notice())
        giveBack(tool, attention)
        // After the attention screen's result, the tool shows the switch.
        assertTrue(shown(tool) is DiagnosticSwitchFragment)
    }

    @Test
    fun laterClosesTheToolAndTheReopenedToolOffersTheUpload() {
        val tool = zipped()
        click(tool, R.id.btn_later)
        // "Later" finishes the tool and starts the attention screen.
        assertTrue(tool.isFinishing)
        val later = Robolectric.buildActivity(DiagnosticAttentionActivity::class.java,
            shadowOf(tool).nextStartedActivity).setup().get()
        // Opened from "later", the attention screen shows only its OK button.
        assertEquals(listOf(R.id.btn_ok), listOf(R.id.btn_delete, R.id.btn_upload, R.id.btn_cancel, R.id.btn_ok)
            .filter { later.v<TextView>(it).isShown })
        click(later, R.id.btn_ok)
        assertTrue(later.isFinishing)

        // Reopened (from the notice): the attention screen first; its upload goes on to consent.
        val again = tool()
        // With a zip waiting, the reopened tool starts the attention screen first.
        val attention = runForResult(again, DiagnosticAttentionActivity::class.java)
        click(attention, R.id.btn_upload)
        giveBack(again, attention)
        assertTrue(shown(again) is DiagnosticConsentFragment)
        // Choosing upload on the attention screen keeps the zip.
        assertEquals(1, zips().size)
    }

    @Test
    fun aRestartKeepsOnlyTheNewestLogAndDropsOneOlderThanADay() {
        val hour = 3600 * 1000L
        // Three zips, made 25 hours, 2 hours and 1 minute ago.
        listOf(25 * hour, 2 * hour, 60000L).forEach { File(zipName(it)).writeText("zip") }
        Settings.Global.putString(app.contentResolver, "diagnostic_status", "WAIT_UPLOAD")
        val tool = tool()
        // Opening the tool keeps only the 1-minute-old zip.
        assertEquals(listOf(File(zipName(60000L))), zips())
        runForResult(tool, DiagnosticAttentionActivity::class.java) // WAIT_UPLOAD restored

        zips().single().delete()
        File(zipName(25 * hour)).writeText("zip")
        // Simulates a new process again, so the status is read anew.
        vMStores.clear()
        val old = tool()
        // A lone zip older than a day is deleted, and the tool opens on the switch.
        assertTrue(zips().isEmpty())
        assertTrue(shown(old) is DiagnosticSwitchFragment)
    }
}

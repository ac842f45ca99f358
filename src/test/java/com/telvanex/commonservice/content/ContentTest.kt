package com.telvanex.commonservice.content

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.widget.Button
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.telvanex.commonservice.R
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.broker.BrokerStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** Content offer (push 1500) → provider row, notification, dialog, owner's NEED_DOWNLOAD → download. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud
    private val rows = Uri.parse("content://com.telvanex.WatchCommonProvider/ringtones")

    @Before fun setUp() {
        TestWatch.setUp()
        TestWatch.init()
        // The launcher is on top (no call on screen).
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()
            .apply { topActivity = ComponentName("com.telvanex.xplauncher", "com.telvanex.xplauncher.activity.MainActivity") }))
        freeSpace(100 * 1024 * 1024)
        Robolectric.setupContentProvider(MediaScanRecorder::class.java, "media")
    }

    @After fun tearDown() = TestWatch.tearDown()

    private fun freeSpace(bytes: Int) = ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), bytes / 4096 + 1, bytes / 4096, bytes / 4096)

    private val nm get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))

    private fun offer(cid: String, title: String, type: String, bytes: ByteArray) {
        app.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        cloud.contents[cid] = mapOf("cid" to cid, "title" to title, "contentType" to type, "size" to bytes.size,
            "url" to cloud.fileUrl(cloud.putFile(title, bytes)))
        XpTopic("t", AWSIotQos.QOS0).onMessage(AWSIotMessage("t", AWSIotQos.QOS0, BrokerStandIn.pushJson(1500, data = mapOf("cid" to cid))))
    }

    private fun row(cid: String): Map<String, String?>? = app.contentResolver.query(rows, null, "cid = ?", arrayOf(cid), null)!!.use { c ->
        if (!c.moveToFirst()) null else (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) }
    }

    /** Waits for the row and its notification, then lets GoplayDbObserver see the new row. */
    private fun offered(cid: String, notificationId: Int) {
        waitFor("the offer of $cid") { row(cid) != null && nm.getNotification(notificationId) != null }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the owner app (settings / launcher) does when the user picks the content. */
    private fun ownerMarksNeedDownload(cid: String) =
        app.contentResolver.update(rows, ContentValues().apply { put("status", "1") }, "cid = ?", arrayOf(cid))

    private fun results(cid: String) = cloud.bodies("/v2/content/download/result").filter { it.contains("\"$cid\"") }

    @Test
    fun watchfaceOfferedAgreedDownloadedAndUnzipped() {
        File("/sdcard/WatchFace/Stars").deleteRecursively()
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("face.png")); it.write(byteArrayOf(1, 2, 3)) }
        }.toByteArray()
        offer("w1", "Stars", "Watchface", zip)
        offered("w1", 7)
        assertEquals("0", row("w1")!!["status"])
        assertTrue(cloud.bodies("/v2/content/get").contains("{\"cid\":\"w1\"}"))

        // Tapping the notification opens EmptyActivity type 3: the watchface dialog lists the title.
        val tap = shadowOf(nm.getNotification(7).contentIntent).savedIntent
        val activity = Robolectric.buildActivity(EmptyActivity::class.java, tap).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Stars, ", dialog.findViewById<android.widget.TextView>(R.id.mContentText)!!.text.toString())
        dialog.findViewById<Button>(R.id.btn_right1)!!.performClick()
        assertEquals("5", row("w1")!!["status"])
        assertNull(nm.getNotification(7))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.telvanex.xplauncher.activity.FaceSelectActivity", started.component!!.className)
        assertEquals(0, started.getIntExtra("intent_from", -1))
        assertTrue(activity.isFinishing)

        ownerMarksNeedDownload("w1")
        waitFor("the download", 20000) { results("w1").isNotEmpty() }
        assertEquals("4", row("w1")!!["status"])
        assertEquals(listOf("{\"cid\":\"w1\",\"status\":\"SUCCESS\"}"), results("w1"))
        assertTrue(File("/sdcard/WatchFace/Stars/face.png").isFile)
        assertTrue(File("/sdcard/WatchFace/Stars/.nomedia").exists())
    }

    @Test
    fun ringtoneDownloadLongerThanTenSecondsIsScannedAndReported() {
        File("/sdcard/Ringtones/Tune.ogg").delete()
        // The file comes at 1 KiB/s: 12 s, longer than the 10 s no-progress timeout.
        val inner = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = inner.dispatch(request)
                .apply { if (request.path!!.startsWith("/files/")) throttleBody(1024, 1, TimeUnit.SECONDS) }
        }
        offer("r1", "Tune", "Ringtone", ByteArray(12 * 1024) { it.toByte() })
        offered("r1", 6)
        ownerMarksNeedDownload("r1")
        waitFor("the download", 30000) { results("r1").isNotEmpty() }
        assertEquals(listOf("{\"cid\":\"r1\",\"status\":\"SUCCESS\"}"), results("r1"))
        assertEquals("4", row("r1")!!["status"])
        assertEquals(12 * 1024L, File("/sdcard/Ringtones/Tune.ogg").length())
        waitFor("the media scan") { MediaScanRecorder.scanned.contains(File("/sdcard/Ringtones/Tune.ogg").canonicalPath) }
    }

    @Test
    fun downloadedContentSkippedOthersReplacedLowSpaceRefused() {
        offer("d1", "Done", "Ringtone", ByteArray(10))
        offered("d1", 6)
        app.contentResolver.update(rows, ContentValues().apply { put("status", "4") }, "cid = ?", arrayOf("d1"))
        offer("f1", "Failed", "Ringtone", ByteArray(10))
        offered("f1", 6)
        val failedId = row("f1")!!["_id"]
        app.contentResolver.update(rows, ContentValues().apply { put("status", "3") }, "cid = ?", arrayOf("f1"))
        val gets = cloud.bodies("/v2/content/get").size

        // Offered again: the downloaded one is not fetched again, the failed one is fetched into a new row.
        offer("d1", "Done", "Ringtone", ByteArray(10))
        offer("f1", "Failed", "Ringtone", ByteArray(10))
        offered("f1", 6)
        assertTrue(row("f1")!!["_id"] != failedId)
        assertEquals("0", row("f1")!!["status"])
        assertEquals(listOf("{\"cid\":\"f1\"}"), cloud.bodies("/v2/content/get").drop(gets))
        assertEquals("4", row("d1")!!["status"])

        // 30 MiB free or less: no download, the row failed with LOW_MEMORY.
        freeSpace(30 * 1024 * 1024)
        ownerMarksNeedDownload("f1")
        waitFor("the report") { results("f1").isNotEmpty() }
        assertEquals(listOf("{\"cid\":\"f1\",\"status\":\"LOW_MEMORY\"}"), results("f1"))
        assertEquals("3" to "1", row("f1")!!.let { it["status"] to it["reason"] })
    }
}

/** The media provider as MediaScannerConnection calls it: records each scan_file call. */
class MediaScanRecorder : ContentProvider() {
    companion object { val scanned = java.util.concurrent.CopyOnWriteArrayList<String>() }
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == "scan_file") scanned += arg!!
        return Bundle().apply { putParcelable(android.content.Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/1")) }
    }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

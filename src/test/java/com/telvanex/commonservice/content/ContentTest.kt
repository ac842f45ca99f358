package com.telvanex.commonservice.content

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.*
import android.net.Uri
import android.os.*
import android.widget.TextView
import com.amazonaws.services.iot.client.*
import com.telvanex.commonservice.*
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.stubs.broker.BrokerStandIn
import com.telvanex.stubs.providers.StandInProvider
import java.io.*
import java.util.concurrent.*
import java.util.zip.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud
    private val rows = Uri.parse("content://com.telvanex.WatchCommonProvider/ringtones")
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        TestWatch.setUp()
        TestWatch.init()
        onTop("launcher")
        freeSpace(100 shl 20)
        Robolectric.setupContentProvider(MediaScan::class.java, "media")
    }
    @After fun tearDown() = TestWatch.tearDown()

    private fun onTop(cls: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("x", cls) }))
    private fun freeSpace(bytes: Int) = (bytes / 4096).let { ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), it, it, it) }

    /** Pushes the offer (title = cid); with a notification id, waits for the row, then the notification. */
    private fun offer(cid: String, type: String = "Ringtone", bytes: ByteArray = ByteArray(9), notification: Int? = 6) {
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        cloud.contents[cid] = mapOf("cid" to cid, "title" to cid, "contentType" to type, "size" to bytes.size, "url" to cloud.fileUrl(cloud.putFile(cid, bytes)))
        XpTopic("t", AWSIotQos.QOS0).onMessage(AWSIotMessage("t", AWSIotQos.QOS0, BrokerStandIn.pushJson(1500, data = mapOf("cid" to cid))))
        if (notification != null) waitFor(cid) { row(cid) != null && nm.getNotification(notification) != null }
    }

    private fun row(cid: String) = app.contentResolver.query(rows, null, "cid = ?", arrayOf(cid), null)!!
        .use { if (it.moveToFirst()) it.getString(it.getColumnIndex("status")) + " " + it.getString(it.getColumnIndex("reason")) else null }
    /** The owner app (settings, launcher) marks a row, once the app has seen the earlier changes. */
    private fun setStatus(cid: String, status: String) = shadowOf(Looper.getMainLooper()).idle().also {
        app.contentResolver.update(rows, ContentValues().apply { put("status", status) }, "cid = ?", arrayOf(cid)) }
    private fun reported(cid: String, status: String, timeoutMs: Long = 10000) {
        val results = { cloud.bodies("/v2/content/download/result").filter { it.contains("\"$cid\"") } }
        waitFor("$cid reported", timeoutMs) { results().isNotEmpty() }
        assertEquals(listOf("{\"cid\":\"$cid\",\"status\":\"$status\"}"), results())
    }
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!

    @Test
    fun watchfaceOfferToDownload() {
        File("/sdcard/WatchFace/w1").deleteRecursively()
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("face.png")); z.write(1) } }
        offer("w1", "Watchface", zip.toByteArray(), 7)
        assertEquals("0 0", row("w1"))
        // The notification opens EmptyActivity type 3; "go" agrees and opens the launcher's screen.
        val host = Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(nm.getNotification(7).contentIntent).savedIntent).setup().get()
        assertEquals("w1, ", dialogView(R.id.mContentText).text.toString())
        dialogView(R.id.btn_right1).performClick()
        assertEquals("5 0", row("w1"))
        assertNull(nm.getNotification(7))
        val face = shadowOf(app).nextStartedActivity
        assertEquals("com.telvanex.xplauncher.activity.FaceSelectActivity" to 0, face.component!!.className to face.getIntExtra("intent_from", -1))
        assertTrue(host.isFinishing)

        setStatus("w1", "1")
        reported("w1", "SUCCESS")
        assertEquals("4 0", row("w1"))
        assertTrue(File("/sdcard/WatchFace/w1/face.png").isFile && File("/sdcard/WatchFace/w1/.nomedia").exists())
    }

    @Test
    fun ringtoneDownloadOverTenSeconds() {
        val file = File("/sdcard/Ringtones/r1.ogg").apply { delete() }
        // 1 KiB/s: the file takes 12 s, past the 10 s no-progress timeout.
        val inner = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = inner.dispatch(request).throttleBody(1024, 1, TimeUnit.SECONDS)
        }
        offer("r1", bytes = ByteArray(12 * 1024))
        setStatus("r1", "1")
        reported("r1", "SUCCESS", 30000)
        assertEquals(12 * 1024L, file.length())
        waitFor("the media scan") { MediaScan.paths.contains(file.canonicalPath) }
    }

    @Test
    fun downloadedSkippedOthersReplacedLowSpaceRefused() {
        offer("d1"); setStatus("d1", "4")
        offer("f1"); setStatus("f1", "3")
        val gets = cloud.bodies("/v2/content/get").size
        offer("d1", notification = null)
        offer("f1")
        assertEquals(listOf("{\"cid\":\"f1\"}"), cloud.bodies("/v2/content/get").drop(gets))
        assertEquals(listOf("4 0", "0 0"), listOf(row("d1"), row("f1")))

        freeSpace(30 shl 20)
        setStatus("f1", "1")
        reported("f1", "LOW_MEMORY")
        assertEquals("3 1", row("f1"))
    }

    @Test
    fun dialogHost() {
        fun typed(type: Int) = Intent(app, EmptyActivity::class.java).putExtra("type", type).putExtra("entity", "{}")
        val host = Robolectric.buildActivity(EmptyActivity::class.java, typed(1)).setup()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_shutdown))
        // Each dialog's "go" opens the other app's screen (settings, launcher, settings).
        for ((type, title, opens) in listOf(Triple(2, R.string.new_ringtone, "xpsettings.Activity.RingToneActivity"),
                Triple(3, R.string.new_watchface, "xplauncher.activity.FaceSelectActivity"), Triple(4, R.string.new_music, null),
                Triple(5, R.string.connect_wifi, "xpsettings.Activity.WiFiActivity"))) {
            host.newIntent(typed(type))
            assertEquals(app.getString(title), dialogView(R.id.title).text.toString())
            if (opens == null) continue
            dialogView(R.id.btn_right1).performClick()
            assertEquals("com.telvanex.$opens", shadowOf(app).nextStartedActivity.component!!.className)
            assertTrue(host.get().isFinishing)
        }

        onTop("com.android.incallui.InCallActivity")
        ShadowDialog.reset()
        val inCall = Robolectric.buildActivity(EmptyActivity::class.java, typed(5)).setup()
        inCall.newIntent(typed(1))
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(inCall.get().isFinishing)
    }

    @Test
    fun mainActivityOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.findViewById<TextView>(R.id.btn_1)!!.performClick())
        assertNotNull(main.findViewById<TextView>(R.id.tv_content))
    }
}

/** The media provider as MediaScannerConnection calls it (scan_file): records the scanned paths. */
class MediaScan : StandInProvider("media", mapOf("files" to listOf("_id"))) {
    companion object { val paths = CopyOnWriteArrayList<String?>() }
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().also { if (method == "scan_file") paths += arg }
}

package com.telvanex.commonservice.chat

import android.app.ActivityManager
import android.app.Notification
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.cloud
import com.telvanex.commonservice.modules.service.MusicDownloadService
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.ui.dialog.MusicDialog
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.waitFor
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager as Nm

@RunWith(RobolectricTestRunner::class)
class ChatMusicTest {
    private val app get() = TestWatch.app
    private val nm get() = shadowOf(app.getSystemService(Nm::class.java)!!)

    @Before fun setUp() {
        TestWatch.setUp(); TestWatch.init(); Chat.contact("u1", "Mum")
        shadowOf(app.getSystemService(ActivityManager::class.java)!!).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName("com.telvanex.xplauncher", "com.telvanex.xplauncher.activity.MainActivity") }))
    }
    @After fun tearDown() = TestWatch.tearDown()

    /** A music message pushed, its notification tapped and the download confirmed in MusicDialog; the job then runs. */
    private fun offerAndAccept(bytes: ByteArray, url: String = Chat.media("song.mp3", bytes)) {
        cloud.chatMessages["mu1"] = Chat.msg("mu1", 104, "u1", "fileUrl" to url)
        Chat.push(1150, mapOf("msgId" to "mu1"))
        waitFor("the music notification") { nm.getNotification(4) != null }
        val shown = nm.getNotification(4)
        assertEquals("New music from Mum", shown.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Chat.rows(Chat.CHAT).isEmpty())

        Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        // JobIntentService keeps the JobScheduler of the first test's app in a static map
        (androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        MusicDialog.mBtnRight1.performClick()
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(10)!!
        assertEquals(MusicDownloadService::class.java.name, job.service.className)
        val service = Robolectric.buildService(MusicDownloadService::class.java).create().get()
        MusicDownloadService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent(app, MusicDownloadService::class.java))
    }

    @Test
    fun acceptedMusicDownloadsOnWifiWhileItProgresses() {
        val cloudDispatcher = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() { // a download of about 12 s
            override fun dispatch(request: RecordedRequest) = cloudDispatcher.dispatch(request).apply {
                if (request.path!!.startsWith("/files/")) throttleBody(1024, 60, TimeUnit.MILLISECONDS)
            }
        }
        val song = ByteArray(200 * 1024) { it.toByte() }
        offerAndAccept(song)
        waitFor("the music stored", 30000) { nm.getNotification(4)?.extras?.getString(Notification.EXTRA_TEXT) == "DONE" }
        val music = Chat.rows(Chat.MUSIC).single()
        assertEquals(FileUtil.musicPath, File(music["path"]!!).parent + "/")
        assertTrue(song.contentEquals(File(music["path"]!!).readBytes()))
        assertEquals(null, nm.getNotification(5))
    }

    @Test
    fun acceptedMusicOffWifiAsksForWifiAndDownloadsWhenItComes() {
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        offerAndAccept("tune".toByteArray())
        assertEquals("0", Chat.rows(Chat.MUSIC).single()["path"])
        val started = shadowOf(app).nextStartedActivity
        assertEquals(EmptyActivity::class.java.name, started.component!!.className)
        assertEquals(EmptyActivity.TYPE_CHECK_WIFI, started.getIntExtra("type", -1))

        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor("the music retried") { Chat.rows(Chat.MUSIC).single()["path"]!!.startsWith("/") }
        assertEquals("tune", File(Chat.rows(Chat.MUSIC).single()["path"]!!).readText())
    }

    @Test
    fun failedMusicDownloadIsReportedAndItsRowRemoved() {
        offerAndAccept(ByteArray(0), cloud.fileUrl("gone"))
        waitFor("the failure") { nm.getNotification(4)?.extras?.getString(Notification.EXTRA_TEXT) == "Failed" }
        waitFor("the row removed") { Chat.rows(Chat.MUSIC).isEmpty() }
        assertEquals(null, nm.getNotification(5))
    }
}

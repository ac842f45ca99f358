package com.telvanex.commonservice.chat

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.*
import android.net.ConnectivityManager
import android.net.Uri
import androidx.core.app.JobIntentService
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.service.MusicDownloadService
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.ui.dialog.MusicDialog
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** The watch (user "me", contact "u1" Mum) against the stand-ins; the chat, contact and music rows; pushes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkQueue::class])
class ChatTest {
    val CHAT = Uri.parse("content://com.telvanex.WatchChatProvider/chat")
    val CONTACT = Uri.parse("content://com.telvanex.WatchContactProvider/contact")
    val MUSIC = Uri.parse("content://com.telvanex.WatchCommonProvider/music")
    val app get() = TestWatch.app
    val cloud get() = TestWatch.cloud
    val notes get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)!!)

    @Before fun setUpWatch() {
        TestWatch.setUp(); TestWatch.init()
        WatchStateChangeImpl.watchBaseInfo.userId = "me" // the activated watch's user
        insert(CONTACT, "id" to "cu1", "userId" to "u1", "name" to "Mum", "unRead" to "0")
    }
    @After fun tearDownWatch() = TestWatch.tearDown()

    fun push(xpEt: Int, data: Map<String, Any?>) =
        TestWatch.push(xpEt, "push$xpEt", data)

    fun insert(uri: Uri, vararg kv: Pair<String, String>): Uri =
        app.contentResolver.insert(uri, ContentValues().apply { kv.forEach { put(it.first, it.second) } })!!

    fun rows(uri: Uri): List<Map<String, String?>> = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); c.columnNames.associateWith { n -> c.getString(c.getColumnIndex(n)) } }
    }

    fun row(msgId: String) = rows(CHAT).firstOrNull { it["msgId"] == msgId }

    fun msg(msgId: String, type: Int, vararg kv: Pair<String, Any?>) =
        mapOf("msgId" to msgId, "type" to "$type", "senderUserId" to "u1", "incomming" to true) + kv

    fun media(name: String, bytes: ByteArray = name.toByteArray()) = cloud.fileUrl(cloud.putFile(name, bytes))

    /** The cloud's answers on paths starting with [path] changed by [answer]. */
    fun answer(path: String, answer: (MockResponse) -> MockResponse) {
        val cloudDispatcher = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = cloudDispatcher.dispatch(request)
                .let { if (request.path!!.startsWith(path)) answer(it) else it }
        }
    }

    private fun receive(vararg ms: Map<String, Any?>) {
        ms.forEach { cloud.chatMessages[it["msgId"] as String] = it; push(1150, mapOf("msgId" to it["msgId"])) }
        waitFor("the messages stored") { ms.all { row(it["msgId"] as String) != null } }
    }

    private fun set(id: String, k: String, v: String) =
        app.contentResolver.update(Uri.withAppendedPath(CHAT, row(id)!!["_id"]), ContentValues().apply { put(k, v) }, null, null)

    /** Where a row's media went and what it holds, or the row's mark. */
    private fun saved(id: String, key: String = "filePath") = row(id)!![key]!!.let { if (it.length < 2) it else File(it).run { "$parent/ ${readText()}" } }

    @Test
    fun receivedMessagesStoredCountedNotifiedDownloadedReadAndRetried() {
        receive(msg("p1", 102, "fileUrl" to media("photo")), msg("v1", 103, "fileUrl" to media("voice"), "dur" to "3"),
            msg("x1", 105, "coverUrl" to media("cover"), "videoUrl" to media("video"), "dur" to "5"),
            msg("g1", 102, "fileUrl" to cloud.fileUrl("gone"), "text" to "lost")) // all at once
        waitFor("the downloads") { listOf("p1", "v1", "x1", "g1").all { saved(it) != "1" } && saved("x1", "videoPath") != "1" }

        assertEquals(listOf("${FileUtil.photoPath} photo", "${FileUtil.voicePath} voice", "${FileUtil.videoPath} cover", "0"),
            listOf("p1", "v1", "x1", "g1").map { saved(it) })
        assertEquals("${FileUtil.videoPath} video", saved("x1", "videoPath"))
        assertEquals(listOf("u1", "me", "0"), listOf("senderUserId", "receiverId", "localState").map { row("p1")!![it] })
        assertEquals("Mum", notes.allNotifications.single().extras.getString("android.title"))

        push(1150, mapOf("msgId" to "p1")) // already stored: dropped
        push(1150, mapOf("msgId" to "nowhere")) // unknown to the cloud
        waitFor("the unknown asked for") { cloud.bodies("/v2/chat/msg").size == 5 }
        Thread.sleep(500)
        assertEquals(listOf(5, """{"msgId":"nowhere"}"""), cloud.bodies("/v2/chat/msg").run { listOf(size, last()) })
        assertEquals(4, rows(CHAT).size)
        assertEquals("4", rows(CONTACT).single()["unRead"])

        set("p1", "localState", "1") // read on the watch
        waitFor("the read receipt") { cloud.bodies("/v2/chat/msg/read").isNotEmpty() }
        assertEquals("""{"msgIds":["p1"]}""", cloud.bodies("/v2/chat/msg/read").first())
        cloud.files["gone"] = CloudStandIn.StoredFile("gone", 1, "found".toByteArray())
        set("g1", "filePath", "2") // asked for again
        waitFor("the download again") { saved("g1") == "${FileUtil.photoPath} found" }
    }

    @Test
    fun stateAndDeletePushesFollowTheServer() {
        val ids = listOf("s1", "s2", "s3", "s4")
        ids.forEachIndexed { i, id ->
            insert(CHAT, "msgId" to id, "type" to "100", "senderUserId" to "me", "localState" to "3")
            cloud.msgStates[id] = mapOf("msgId" to id, "state" to listOf(1, 2, 3, 7)[i])
        }
        push(1160, mapOf("msgIds" to ids))
        waitFor("the states") { row("s4")!!["localState"] == "99" }
        assertEquals(listOf("3", "1", "4", "99"), ids.map { row(it)!!["localState"] })

        push(1170, mapOf("msgIds" to listOf("s1", "s3")))
        assertEquals(listOf("s2", "s4"), rows(CHAT).map { it["msgId"] })
    }

    @Test
    fun historyAfterBootStoresTheMissingMessages() {
        insert(CHAT, "msgId" to "h0", "type" to "100", "senderUserId" to "u1", "receiverId" to "me", "localState" to "1")
        cloud.contacts = listOf(mapOf("id" to "cu1", "userId" to "u1", "name" to "Mum", "profile" to ""))
        cloud.status = mapOf("id" to "me", "status" to true, "sim" to 0)
        cloud.msgLists["u1"] = List(11) { msg("h${11 - it}", 100, "text" to "t${11 - it}") } + msg("o1", 100, "incomming" to false) +
            msg("m1", 104) + msg("hp", 102, "fileUrl" to media("old photo")) + msg("h0", 100) + msg("z0", 100) // newest first
        WatchStateChangeImpl.watchBaseInfo.inited = false // as at the watch's start
        TestWatch.bootWithClockSet()
        waitFor("the history", 20000) { row("hp")?.get("filePath")?.startsWith("/") == true && row("h11") != null }

        assertEquals(listOf(0, 10).map { """{"userId":"u1","offset":$it,"limit":10,"msgId":"h0"}""" }, cloud.bodies("/v2/chat/msg/list").sorted())
        assertEquals(listOf("t5", "u1", "me"), listOf("text", "senderUserId", "receiverId").map { row("h5")!![it] })
        assertEquals((0..11).map { "h$it" } + "hp", rows(CHAT).map { it["msgId"] }.sortedBy { it!!.drop(1).toIntOrNull() ?: 99 })
    }

    /** The watch's chat app writes an outgoing row to send. */
    private fun write(text: String, type: Int, vararg kv: Pair<String, String>) = insert(CHAT,
        "text" to text, "type" to "$type", "senderUserId" to "me", "receiverId" to "u1", "localState" to "2", *kv)

    private fun local(dir: String, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(name) }.path

    private fun sent(text: String) = rows(CHAT).first { it["text"] == text }

    @Test
    fun writtenRowsAreSentWithTheirUploads() {
        write("hi", 100)
        write("smile", 101, "emojiId" to "e7")
        write("pic", 102, "filePath" to local(FileUtil.photoPath, "mine.jpg"))
        write("talk", 103, "filePath" to local(FileUtil.voicePath, "mine.amr"), "dur" to "4")
        write("clip", 105, "filePath" to local(FileUtil.videoPath, "cover.jpg"), "videoPath" to local(FileUtil.videoPath, "clip.mp4"), "dur" to "9")
        val all = listOf("hi", "smile", "pic", "talk", "clip")
        waitFor("the sends", 20000) { all.all { sent(it)["localState"] != "2" } }

        assertEquals(List(5) { "3" }, all.map { sent(it)["localState"] })
        assertTrue(all.all { cloud.msgStates.containsKey(sent(it)["msgId"]) })
        // uploaded as PHOTO 1, VOICE 2, COVER 3, VIDEO 4; the fids sent and stored
        assertEquals(mapOf("mine.jpg" to 1, "mine.amr" to 2, "cover.jpg" to 3, "clip.mp4" to 4), cloud.files.values.associate { String(it.bytes) to it.type })
        val f = cloud.files.entries.associate { it.value.name to it.key }
        assertEquals(listOf(f["mine.jpg"], f["mine.amr"]), listOf("pic", "talk").map { sent(it)["fid"] })
        assertEquals(listOf("""{"text":"hi","userId":"u1"}""", """{"emojiId":"e7","userId":"u1"}""", """{"fid":"${f["mine.jpg"]}","userId":"u1"}""",
            """{"fid":"${f["mine.amr"]}","dur":4,"userId":"u1"}""", """{"coverId":"${f["cover.jpg"]}","videoId":"${f["clip.mp4"]}","dur":9,"userId":"u1"}"""),
            listOf("text", "emoji", "photo", "voice", "video").flatMap { cloud.bodies("/v2/chat/$it") })
    }

    @Test
    fun rejectedSendsEndFailedAndNotified() {
        answer("/v2/chat/text") { it.setBody("""{"ckTid":"1","ckError":"E200001","ckMessage":"not a friend"}""") }
        write("nope", 100)
        write("lost pic", 102, "filePath" to FileUtil.photoPath + "missing.jpg")
        waitFor("the failures") { listOf("nope", "lost pic").all { sent(it)["localState"] == "4" } }
        assertTrue(cloud.bodies("/v2/chat/photo").isEmpty())
        assertEquals("Mum", notes.allNotifications.single().extras.getString("android.title"))
    }

    private fun music() = notes.getNotification(4)?.extras?.getString("android.text")

    /** A music message pushed, its notification tapped, the download accepted in MusicDialog; the jobs queued run if [run]. */
    private fun offerAndAccept(url: String, msgId: String = "mu1", run: Boolean = true) {
        cloud.chatMessages[msgId] = msg(msgId, 104, "fileUrl" to url)
        push(1150, mapOf("msgId" to msgId))
        waitFor("the music notification") { notes.getNotification(4)?.let { shadowOf(it.contentIntent).savedIntent.getStringExtra("entity") }?.contains(msgId) == true }
        assertEquals("New music from Mum", music())
        assertEquals(emptyList<Any>(), rows(CHAT))

        shadowOf(app.getSystemService(ActivityManager::class.java)!!).setTasks(listOf(ActivityManager.RunningTaskInfo()
            .apply { topActivity = ComponentName("com.telvanex.xplauncher", "com.telvanex.xplauncher.activity.MainActivity") }))
        Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(notes.getNotification(4).contentIntent).savedIntent).setup()
        // JobIntentService keeps the JobScheduler of the class's first test in a static map
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        MusicDialog.mBtnRight1.performClick()
        assertEquals(MusicDownloadService::class.java.name, app.getSystemService(JobScheduler::class.java)!!.getPendingJob(10)!!.service.className)
        if (!run) return
        val service = Robolectric.buildService(MusicDownloadService::class.java).create().get()
        val handle = MusicDownloadService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        ShadowWorkQueue.works.onEach { handle.invoke(service, it) }.clear()
    }

    @Test
    fun twoMusicOffersAcceptedBeforeTheJobsRunAreBothDownloaded() {
        offerAndAccept(media("one.mp3"), run = false)
        offerAndAccept(media("two.mp3"), "mu2")
        waitFor("both stored", 20000) { rows(MUSIC).size == 2 }
        assertEquals(setOf("one.mp3", "two.mp3"), rows(MUSIC).map { File(it["path"]!!).readText() }.toSet())
    }

    @Test
    fun musicDownloadsOnWifiWhileItProgresses() {
        answer("/files/") { it.throttleBody(1024, 60, TimeUnit.MILLISECONDS) } // about 12 s, over the 10 s without progress
        val song = ByteArray(200 * 1024) { it.toByte() }
        offerAndAccept(media("song.mp3", song))
        waitFor("the music stored", 30000) { music() == "DONE" }
        val file = File(rows(MUSIC).single()["path"]!!)
        assertEquals(FileUtil.musicPath to song.toList(), "${file.parent}/" to file.readBytes().toList())
        assertNull(notes.getNotification(5))
    }

    @Test
    fun failedMusicReportedAndItsRowRemoved() {
        offerAndAccept(cloud.fileUrl("gone"))
        waitFor("the failure") { music() == "Failed" && rows(MUSIC).isEmpty() }
        assertNull(notes.getNotification(5))
    }

    @Test
    fun musicOffWifiAsksForWifiAndDownloadsWhenItComes() {
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        offerAndAccept(media("tune"))
        assertEquals("0", rows(MUSIC).single()["path"])
        assertEquals(EmptyActivity.TYPE_CHECK_WIFI, shadowOf(app).nextStartedActivity.getIntExtra("type", -1))

        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor("the music retried") { rows(MUSIC).single()["path"]!!.startsWith("/") }
        assertEquals("tune", File(rows(MUSIC).single()["path"]!!).readText())
    }
}

/** Keeps the intents of the work enqueued to JobScheduler, which Robolectric's shadow drops. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class ShadowWorkQueue : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation override fun enqueue(job: JobInfo, work: JobWorkItem) = super.enqueue(job, work).also { works += work.intent }
    companion object { val works = mutableListOf<Intent>() }
}

package com.telvanex.commonservice.chat

import com.google.gson.JsonParser
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.cloud
import com.telvanex.commonservice.chat.Chat.row
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.waitFor
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager as Nm

@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    @Before fun setUp() { TestWatch.setUp(); TestWatch.init(); Chat.contact("u1", "Mum")
        com.telvanex.commonservice.modules.WatchStateChangeImpl.watchBaseInfo.userId = "me" // the activated watch's user
    }
    @After fun tearDown() = TestWatch.tearDown()

    /** The watch's chat app writes an outgoing row to send. */
    private fun write(id: String, type: Int, vararg kv: Pair<String, String>) = Chat.insert(Chat.CHAT,
        "text" to id, "type" to type.toString(), "senderUserId" to "me", "receiverId" to "u1", "localState" to "2", *kv)

    private fun local(dir: String, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(name) }.path

    private fun sent(text: String) = Chat.rows(Chat.CHAT).first { it["text"] == text }

    private fun json(path: String) = cloud.bodies(path).map { JsonParser.parseString(it).asJsonObject }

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
        all.forEach { assertTrue(cloud.msgStates.containsKey(sent(it)["msgId"])) }
        assertEquals("hi", json("/v2/chat/text").single()["text"].asString)
        assertEquals("u1", json("/v2/chat/text").single()["userId"].asString)
        assertEquals("e7", json("/v2/chat/emoji").single()["emojiId"].asString)
        val byName = cloud.files.entries.associate { it.value.name to it.key }
        assertEquals(setOf("mine.jpg", "mine.amr", "cover.jpg", "clip.mp4"), byName.keys)
        assertEquals(1, cloud.files[byName["mine.jpg"]]!!.type)
        assertEquals("mine.jpg", String(cloud.files[byName["mine.jpg"]]!!.bytes))
        assertEquals(byName["mine.jpg"], json("/v2/chat/photo").single()["fid"].asString)
        assertEquals(byName["mine.jpg"], sent("pic")["fid"])
        assertEquals(2, cloud.files[byName["mine.amr"]]!!.type)
        assertEquals(byName["mine.amr"], sent("talk")["fid"])
        assertEquals(4, json("/v2/chat/voice").single()["dur"].asInt)
        val video = json("/v2/chat/video").single()
        assertEquals(listOf(byName["cover.jpg"], byName["clip.mp4"], "9"), listOf("coverId", "videoId", "dur").map { video[it].asString })
        assertEquals(listOf(3, 4), listOf("cover.jpg", "clip.mp4").map { cloud.files[byName[it]]!!.type })
    }

    @Test
    fun rejectedSendsEndFailedAndNotified() {
        val cloudDispatcher = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.requestUrl!!.encodedPath == "/v2/chat/text")
                MockResponse().setBody("""{"ckTid":"1","ckError":"E200001","ckMessage":"not a friend"}""") else cloudDispatcher.dispatch(request)
        }
        write("nope", 100)
        write("lost pic", 102, "filePath" to FileUtil.photoPath + "missing.jpg")
        waitFor("the failures") { listOf("nope", "lost pic").all { sent(it)["localState"] == "4" } }
        assertTrue(cloud.bodies("/v2/chat/photo").isEmpty())
        val nm = shadowOf(TestWatch.app.getSystemService(Nm::class.java))
        assertEquals("Mum", nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun readRowsAreReportedAndRetriedPathsDownloadedAgain() {
        val id = Chat.insert(Chat.CHAT, "msgId" to "r1", "type" to "102", "senderUserId" to "u1", "receiverId" to "me",
            "localState" to "0", "filePath" to "0", "fileUrl" to Chat.media("again"))
        val set = { kv: Pair<String, String> -> TestWatch.app.contentResolver.update(id, android.content.ContentValues().apply { put(kv.first, kv.second) }, null, null) }
        set("localState" to "1")
        waitFor("the read receipt") { cloud.bodies("/v2/chat/msg/read").isNotEmpty() }
        assertEquals("r1", json("/v2/chat/msg/read").first()["msgIds"].asJsonArray.single().asString)

        set("filePath" to "2")
        waitFor("the download") { row("r1")!!["filePath"]!!.startsWith("/") }
        assertEquals("again", File(row("r1")!!["filePath"]!!).readText())
    }
}

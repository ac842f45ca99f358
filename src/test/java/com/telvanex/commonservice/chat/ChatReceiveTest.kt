package com.telvanex.commonservice.chat

import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.cloud
import com.telvanex.commonservice.chat.Chat.msg
import com.telvanex.commonservice.chat.Chat.row
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager as Nm

@RunWith(RobolectricTestRunner::class)
class ChatReceiveTest {
    @Before fun setUp() { TestWatch.setUp(); TestWatch.init(); Chat.contact("u1", "Mum") }
    @After fun tearDown() = TestWatch.tearDown()

    private fun receive(m: Map<String, Any?>) {
        cloud.chatMessages[m["msgId"] as String] = m
        Chat.push(1150, mapOf("msgId" to m["msgId"]))
        waitFor("the message stored") { row(m["msgId"] as String) != null }
    }

    @Test
    fun receivedMessagesAreStoredCountedNotifiedAndTheirMediaDownloaded() {
        receive(msg("p1", 102, "u1", "fileUrl" to Chat.media("photo")))
        receive(msg("v1", 103, "u1", "fileUrl" to Chat.media("voice"), "dur" to "3"))
        receive(msg("x1", 105, "u1", "coverUrl" to Chat.media("cover"), "videoUrl" to Chat.media("video"), "dur" to "5"))
        receive(msg("g1", 102, "u1", "fileUrl" to cloud.fileUrl("gone"), "text" to "lost"))
        waitFor("the downloads") { listOf("p1", "v1", "x1", "g1").all { row(it)?.get("filePath")?.length ?: 0 > 1 || row(it)?.get("filePath") == "0" } && row("x1")!!["videoPath"]!!.length > 1 }

        fun file(path: String?) = File(path!!).readText()
        assertEquals(FileUtil.photoPath, File(row("p1")!!["filePath"]!!).parent + "/")
        assertEquals("photo", file(row("p1")!!["filePath"]))
        assertEquals(FileUtil.voicePath, File(row("v1")!!["filePath"]!!).parent + "/")
        assertEquals("voice", file(row("v1")!!["filePath"]))
        assertEquals("cover", file(row("x1")!!["filePath"]))
        assertEquals("video", file(row("x1")!!["videoPath"]))
        assertEquals(FileUtil.videoPath, File(row("x1")!!["videoPath"]!!).parent + "/")
        assertEquals("0", row("g1")!!["filePath"])
        assertEquals("u1", row("p1")!!["senderUserId"])
        assertEquals("0", row("p1")!!["localState"])
        assertEquals("4", Chat.rows(Chat.CONTACT).single()["unRead"])
        assertEquals(4, cloud.received.count { it.path == "/v2/chat/msg" && it.pushId == "push1150" })
        val nm = shadowOf(TestWatch.app.getSystemService(Nm::class.java))
        assertEquals("Mum", nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun storedOrUnknownMessagesAreDropped() {
        Chat.insert(Chat.CHAT, "msgId" to "d1", "type" to "100", "text" to "old", "senderUserId" to "u1", "localState" to "1")
        cloud.chatMessages["d1"] = msg("d1", 100, "u1", "text" to "new")
        Chat.push(1150, mapOf("msgId" to "nowhere"))
        Chat.push(1150, mapOf("msgId" to "d1"))
        waitFor("the unknown message asked for") { cloud.received.any { it.body.contains("nowhere") } }
        Thread.sleep(500)
        assertEquals(listOf("old"), Chat.rows(Chat.CHAT).map { it["text"] })
        assertEquals(listOf("""{"msgId":"nowhere"}"""), cloud.bodies("/v2/chat/msg"))
        assertEquals("0", Chat.rows(Chat.CONTACT).single()["unRead"])
    }

    @Test
    fun stateAndDeletePushesFollowTheServer() {
        listOf("s1", "s2", "s3", "s4").forEach { Chat.insert(Chat.CHAT, "msgId" to it, "type" to "100", "senderUserId" to "me", "localState" to "3") }
        listOf("s1" to 1, "s2" to 2, "s3" to 3, "s4" to 7).forEach { (id, s) -> cloud.msgStates[id] = mapOf("msgId" to id, "state" to s, "create" to 5, "update" to 6) }
        Chat.push(1160, mapOf("msgIds" to listOf("s1", "s2", "s3", "s4")))
        waitFor("the states") { row("s4")!!["localState"] == "99" }
        assertEquals(listOf("3", "1", "4", "99"), listOf("s1", "s2", "s3", "s4").map { row(it)!!["localState"] })
        assertEquals("6", row("s2")!!["update"])

        Chat.push(1170, mapOf("msgIds" to listOf("s1", "s3")))
        assertEquals(listOf("s2", "s4"), Chat.rows(Chat.CHAT).map { it["msgId"] })
    }

    @Test
    fun historyAfterBootStoresTheMissingIncomingMessages() {
        Chat.insert(Chat.CHAT, "msgId" to "h0", "type" to "100", "senderUserId" to "u1", "receiverId" to "me", "localState" to "1")
        cloud.contacts = listOf(mapOf("id" to "cu1", "userId" to "u1", "name" to "Mum", "profile" to ""))
        cloud.status = mapOf("id" to "me", "status" to true, "sim" to 0)
        cloud.msgLists["u1"] = List(11) { msg("h${11 - it}", 100, null, "text" to "t${11 - it}", "incomming" to true) } +
            msg("o1", 100, null, "incomming" to false) + msg("m1", 104, null, "incomming" to true) +
            msg("hp", 102, null, "fileUrl" to Chat.media("old photo"), "incomming" to true) +
            msg("h0", 100, null, "incomming" to true) + msg("z0", 100, null, "incomming" to true) // stored, and older
        com.telvanex.commonservice.modules.WatchStateChangeImpl.watchBaseInfo.inited = false // as at the watch's start
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the clock set, as after network time
        TestWatch.app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(TestWatch.app.packageName))
        waitFor("the history", 20000) { row("hp")?.get("filePath")?.startsWith("/") == true && row("h11") != null }
        val pages = cloud.bodies("/v2/chat/msg/list").map { com.google.gson.JsonParser.parseString(it).asJsonObject }
        assertEquals(listOf("0 h0", "10 h0"), pages.map { "${it["offset"]} ${it["msgId"].asString}" }.sorted())
        assertEquals("t5", row("h5")!!["text"])
        assertEquals("u1", row("h5")!!["senderUserId"])
        assertEquals("me", row("h5")!!["receiverId"])
        assertNull(row("o1"))
        assertNull(row("m1"))
        assertNull(row("z0"))
        assertEquals(13, Chat.rows(Chat.CHAT).size)
    }
}

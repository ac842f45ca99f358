package com.telvanex.commonservice.chat

import android.content.ContentValues
import android.net.Uri
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.stubs.broker.BrokerStandIn

/** The chat provider's and contact provider's rows, and pushes as the broker delivers them. */
object Chat {
    val CHAT: Uri = Uri.parse("content://com.telvanex.WatchChatProvider/chat")
    val CONTACT: Uri = Uri.parse("content://com.telvanex.WatchContactProvider/contact")
    val MUSIC: Uri = Uri.parse("content://com.telvanex.WatchCommonProvider/music")

    fun push(xpEt: Int, data: Map<String, Any?>) = XpTopic("watch/t", AWSIotQos.QOS0)
        .onMessage(AWSIotMessage("watch/t", AWSIotQos.QOS0, BrokerStandIn.pushJson(xpEt, "push$xpEt", data)))

    fun insert(uri: Uri, vararg kv: Pair<String, String>): Uri =
        TestWatch.app.contentResolver.insert(uri, ContentValues().apply { kv.forEach { put(it.first, it.second) } })!!

    fun rows(uri: Uri): List<Map<String, String?>> = TestWatch.app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); c.columnNames.associateWith { n -> c.getString(c.getColumnIndex(n)) } }
    }

    fun row(msgId: String) = rows(CHAT).firstOrNull { it["msgId"] == msgId }

    /** A contact of the watch, as the contact provider holds it. */
    fun contact(userId: String, name: String) =
        insert(CONTACT, "id" to "c$userId", "userId" to userId, "name" to name, "profile" to "", "unRead" to "0", "rate" to "0")

    /** A message the cloud holds, with its media stored at the cloud's file URLs. */
    fun msg(msgId: String, type: Int, sender: String?, vararg kv: Pair<String, Any?>): Map<String, Any?> =
        mapOf("msgId" to msgId, "type" to type.toString(), "senderUserId" to sender, "state" to "1", "create" to "1", "update" to "1") + kv

    fun media(name: String, bytes: ByteArray = name.toByteArray()) = TestWatch.cloud.run { fileUrl(putFile(name, bytes)) }
}

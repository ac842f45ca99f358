// Stand-in for the WatchChatProvider (content://com.telvanex.WatchChatProvider) of the watch's ROM apps.
package com.telvanex.stubs.providers

import android.net.Uri

/**
 * Table chat (ChatDbEntity). Besides chat and chat/<_id>:
 * chat_msgid_query/<msgId> and chat_msgid/<msgId> are the rows with that msgId (query, update, delete);
 * chat_msg/<userId> is the conversation with userId (sent by or to it), newest row first.
 */
class WatchChatProvider : StandInProvider(AUTHORITY, mapOf("chat" to listOf("_id", "msgId", "senderUserId", "receiverId"))) {

    override fun target(uri: Uri): Target? {
        val seg = uri.pathSegments
        if (seg.size != 2) return super.target(uri)
        return when (seg[0]) {
            "chat_msgid_query", "chat_msgid" -> Target("chat", "${q("msgId")} = ?", arrayOf(seg[1]))
            "chat_msg" -> Target("chat", "${q("senderUserId")} = ? OR ${q("receiverId")} = ?", arrayOf(seg[1], seg[1]),
                "${q("_id")} DESC")
            else -> super.target(uri)
        }
    }

    companion object {
        const val AUTHORITY = "com.telvanex.WatchChatProvider"
    }
}

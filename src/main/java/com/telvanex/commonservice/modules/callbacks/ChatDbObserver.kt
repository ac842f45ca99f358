/*
 * Forwards changed chat rows from a content URI to ChatMsgManager, dropping self-originated
 * changes and URIs that resolve to no message.
 */
package com.telvanex.commonservice.modules.callbacks

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import com.telvanex.commonservice.modules.ChatMsgManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.utils.Logger

class ChatDbObserver(handler: Handler): ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)

        Logger.d("ChatDbObserver", "onChange: $selfChange, $uri")

        // Changes reported as self-originated are skipped before any database query.
        if (selfChange) return

        DatabaseManager.queryChatMsg(uri!!)?.let {
            Logger.d("ChatDbObserver", it.toString())
            ChatMsgManager.resolveChatMsgUpdate(it)
        }
    }
}

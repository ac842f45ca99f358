/*
 * Acts on one stored chat message by its local state: a message still in the sending state is
 * handed back to ChatMsgManager.sendChatMsg, and a read message sent by someone other than the
 * watch's own user is reported read to the server.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.ChatMsgState
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.chat.SetMsgReadReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

internal class ChatMsgUpdateResolver(private val entity: ChatDbEntity) {
    suspend fun run() {
        // A null localState throws here.
        if (entity.localState!!.toInt() == ChatMsgState.MESSAGE_STATE_SEND_ING) {
            ChatMsgManager.sendChatMsg(entity)
        } else if (entity.localState!!.toInt() == ChatMsgState.MESSAGE_STATE_READ &&
            entity.senderUserId != WatchStateChangeImpl.watchBaseInfo.userId
        ) {
            // report incoming messages as read
            val request = SetMsgReadReq(arrayListOf(entity.msgId!!))
            XPHttpServiceExecutor.execute(
                null,
                request,
                FlowableFactory.getFlowable(
                    "/v2/chat/msg/read",
                    request,
                    null
                )
            )
        }
        // This check runs after either branch, so a message can be both sent or reported and then
        // downloaded.
        if (entity.filePath == "2" || entity.videoPath == "2") {
            ChatMsgManager.download(entity.type!!.toInt(), entity)
        }
    }
}

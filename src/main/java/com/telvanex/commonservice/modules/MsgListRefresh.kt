/*
 * Fetches one page of a user's chat messages from the server and stores the incoming ones. If the
 * server's total goes past the end of this page, the next page is requested through
 * ChatMsgManager.refreshMsgList before this page is processed. Each stored message is inserted,
 * shown as a notification and passed to ChatMsgManager.download.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.chat.MsgListRepo
import com.telvanex.commonservice.model.http.chat.MsgListReq
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

internal class MsgListRefresh(
    private val userId: String,
    private val offset: Int,
    private val limit: Int,
    private val msgId: String?
) {
    suspend fun run() {
        val request = MsgListReq(userId, offset, limit, msgId)
        val response =
            XPHttpServiceExecutor.execute(
                null,
                request,
                FlowableFactory.getFlowable("/v2/chat/msg/list", request, null)
            )
        if (response.ckError == "S000001") {
            response as MsgListRepo
            // fetch the next page if the server has more messages
            if (response.total > offset + limit)
                ChatMsgManager.refreshMsgList(userId, msgId, offset + limit, limit)
            response.list.reversed().forEach { info ->
                val entity = ChatDbEntity().from(info)
                // Only incoming messages whose type is not 104 are stored. The other user becomes
                // the sender and the watch's user becomes the receiver.
                if (info.type!!.toInt() != 104 && info.incomming) {
                    entity.senderUserId = userId
                    entity.receiverId = WatchStateChangeImpl.watchBaseInfo.userId
                    entity.filePath = "1"
                    if (info.type!!.toInt() == 105) entity.videoPath = "1"
                    // The returned row id is kept on the entity, because DownloadVoiceAction
                    // writes its downloading mark only when _id is set.
                    entity._id = DatabaseManager.insertChatMsg(entity)
                    NotificationManager.showChatNotification(entity)
                    ChatMsgManager.download(info.type!!.toInt(), entity)
                }
            }
        }
    }
}

/*
 * Sends one stored chat message according to its numeric type, then records the result on the
 * entity and saves it. Types 100, 101, 102 and 103 each start one async send call. Type 105 first
 * uploads a cover file and a video file at the same time, and sends only if both uploads return
 * the expected code. An unknown type or a failed step leaves localState at "4" and shows a failure
 * notification, and the entity is saved in every case.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.SendMsgRepo
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileUploader
import com.telvanex.commonservice.utils.Logger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * entity.type must not be null; both the log and the dispatch use !!, so a null type throws before
 * anything is saved.
 */
internal suspend fun CoroutineScope.sendChatMsgBlock(entity: ChatDbEntity) {
    Logger.d(
        "ChatMsgManager",
        "sendChatMsg: ${entity.type!!.toInt()}"
    )
    var rs: Deferred<BaseResponse<*>?>? = when (entity.type!!.toInt()) {
        100 -> {
            async { sendTextChatMsg(entity) }
        }
        101 -> {
            async { sendEmojiChatMsg(entity) }
        }
        102 -> {
            async { sendPhotoChatMsg(entity) }
        }
        103 -> {
            Logger.d(
                "ChatMsgManager",
                "sendChatMsg: VOICE"
            )
            async { sendVoiceChatMsg(entity) }
        }
        105 -> {
            val coverPath: String
            val videoPath: String
            // fid holds "cover,video" when set; otherwise the local file paths are used
            if (entity.fid == null) {
                coverPath = entity.filePath!!
                videoPath = entity.videoPath!!
            } else {
                // Assumes at least two comma-separated parts; "a,b" gives cover "a" and video "b",
                // while a value without a comma throws on list[1].
                val list = entity.fid!!.split(",")
                coverPath = list[0]
                videoPath = list[1]
            }
            // cover and video are uploaded in parallel before the message is sent
            val coverUpload =
                async { withContext(Dispatchers.Default) { uploadCoverFile(coverPath) } }
            val videoUpload =
                async {
                    withContext(Dispatchers.Default) {
                        FileUploader.execute(
                            ChatFileType.VIDEO.ordinal,
                            videoPath
                        )
                    }
                }
            // Awaiting the cover first does not stop both uploads running together, because both
            // async blocks have already started.
            val imageRs = coverUpload.await()
            val videoRs = videoUpload.await()
            if (imageRs.ckError == "S000001" && videoRs.ckError == "S000001") {
                async { sendVideoChatMsg(imageRs, videoRs, entity) }
            } else null
        }
        else -> null
    }
    // rs is null when no send was started: either the type is unknown or a video upload failed.
    if (rs == null) {
        entity.localState = "4"
    } else {
        val data = rs.await()
        if (data?.ckError == "S000001") {
            entity.localState = "3"
            // The cast assumes a successful response is a SendMsgRepo; any other type throws here,
            // so the database update below is skipped.
            entity.msgId = (data as SendMsgRepo).msgId
        } else {
            entity.localState = "4"
        }
    }
    if (entity.localState != "3") {
        NotificationManager.showChatFailNotification(entity)
    }
    // Runs on both success and failure, so the stored localState and msgId match what was just
    // set.
    DatabaseManager.updateChatMsg(entity)
}

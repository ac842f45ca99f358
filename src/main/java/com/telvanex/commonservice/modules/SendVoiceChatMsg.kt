/*
 * Uploads the entity's voice file, then posts a voice chat message with the resulting fid, the
 * duration as an Int and the receiverId. If the upload fails, the function returns early. If it
 * succeeds, the fid is written to dbEntity before the chat request is sent.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.SendVoiceReq
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.modules.http.FileUploader
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

suspend fun sendVoiceChatMsg(dbEntity: ChatDbEntity): BaseResponse<*> {
    Logger.d("ChatMsgManager", "sendChatMsg: VOICE new")

    // 先上傳檔案
    val fileRepo = FileUploader.execute(ChatFileType.VOICE.ordinal, dbEntity.filePath!!)

    // Any ckError other than "S000001" returns the upload response itself, so the voice request is
    // never made.
    if (fileRepo.ckError != "S000001") {
        return fileRepo
    }

    val fid = (fileRepo as UploadRepo).fid
    dbEntity.fid = fid

    val req = SendVoiceReq(fid, dbEntity.dur!!.toInt(), dbEntity.receiverId!!)
    return XPHttpServiceExecutor.execute(
        null,
        req,
        FlowableFactory.getFlowable("/v2/chat/voice", req, null)
    )
}

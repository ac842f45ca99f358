/*
 * Uploads the entity's photo file first, then sends a photo chat message that points to the fid
 * from that upload. A photo message is sent only when the upload succeeds, and the fid is also
 * stored on dbEntity so the caller's entity keeps it.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.SendPhotoReq
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.modules.http.FileUploader
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

/**
 * 上传照片
 */
suspend fun sendPhotoChatMsg(
    dbEntity: ChatDbEntity
): BaseResponse<*> {
    val fileRepo = FileUploader.execute(ChatFileType.PHOTO.ordinal, dbEntity.filePath!!)

    // Any ckError other than "S000001" returns the upload response as it is. No chat request is
    // made and dbEntity.fid stays unchanged.
    if (fileRepo.ckError != "S000001") {
        return fileRepo
    }

    val fid = (fileRepo as UploadRepo).fid
    dbEntity.fid = fid

    val req = SendPhotoReq(
        fid,
        dbEntity.receiverId!!
    )
    return XPHttpServiceExecutor.execute(
        null,
        req,
        FlowableFactory.getFlowable("/v2/chat/photo", req, null)
    )
}

/*
 * Sends a video chat message from two uploads the caller has already done. Each response gives a
 * fid, and both fids go to "/v2/chat/video" with the entity's duration as an Int and its
 * receiverId.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.SendVideoReq
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun sendVideoChatMsg(
    coverRepo: BaseResponse<*>?,
    videoRepo: BaseResponse<*>?,
    dbEntity: ChatDbEntity
): BaseResponse<*> {
    // Each cast throws if its response is null or is not an UploadRepo.
    val coverFid = (coverRepo as UploadRepo).fid
    val videoFid = (videoRepo as UploadRepo).fid

    val req = SendVideoReq(coverFid, videoFid, dbEntity.dur!!.toInt(), dbEntity.receiverId!!)
    return XPHttpServiceExecutor.execute(
        null,
        req,
        FlowableFactory.getFlowable("/v2/chat/video", req, null)
    )
}

/*
 * Sends a text chat message by putting the entity's text and receiverId into a request, posting it
 * to "/v2/chat/text", and returning the executor's response unchanged.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.SendTextReq
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

suspend fun sendTextChatMsg(dbEntity: ChatDbEntity): BaseResponse<*> {
    // If text or receiverId is null, this throws before any network call.
    val req = SendTextReq(
        dbEntity.text!!,
        dbEntity.receiverId!!
    )
    return XPHttpServiceExecutor.execute(
        null,
        req,
        FlowableFactory.getFlowable("/v2/chat/text", req, null)
    )
}

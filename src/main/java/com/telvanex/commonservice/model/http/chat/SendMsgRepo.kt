/*
 * Response that carries the id of a sent message, typed through BaseResponse with itself as the
 * type parameter.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class SendMsgRepo(
    @SerializedName("msgId")
    val msgId: String
): BaseResponse<SendMsgRepo>()

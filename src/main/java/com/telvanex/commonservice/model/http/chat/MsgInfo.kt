package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName

/**
 * A single message as returned by /v2/chat/msg, with the id of its sender.
 */
data class MsgInfo(
    @SerializedName("senderUserId")
    val senderUserId: String? = null
) : BaseMsgInfo<MsgInfo>()

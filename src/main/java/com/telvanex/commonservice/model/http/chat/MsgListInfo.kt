package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName

/**
 * One entry of /v2/chat/msg/list; incomming (spelled as the key) is true for messages sent to the
 * watch.
 */
data class MsgListInfo(
    @SerializedName("incomming")
    val incomming: Boolean = false
) : BaseMsgInfo<MsgListInfo>()

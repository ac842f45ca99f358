package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

/**
 * One page of the conversation with userId; a null msgId anchor is left out of the JSON.
 */
data class MsgListReq(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("offset")
    val offset: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("msgId")
    val msgId: String?
) : BaseRequest()

package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

/**
 * The message is read from the "data" key.
 */
data class MsgRepo(
    @SerializedName("data")
    val data: MsgInfo
) : BaseResponse<MsgRepo>()

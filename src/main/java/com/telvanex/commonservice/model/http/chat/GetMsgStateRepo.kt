package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

/**
 * One MsgState per requested id, read from the "data" key.
 */
data class GetMsgStateRepo(
    @SerializedName("data")
    val data: List<MsgState>
) : BaseResponse<GetMsgStateRepo>()

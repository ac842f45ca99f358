package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

/**
 * total counts every message the server holds, list holds only the requested page.
 */
data class MsgListRepo(
    @SerializedName("total")
    val total: Int,
    @SerializedName("list")
    val list: List<MsgListInfo>
) : BaseResponse<MsgListRepo>()

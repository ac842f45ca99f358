package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

/**
 * Gson sends the ids as a JSON array under "msgIds".
 */
data class GetMsgStateReq(
    @SerializedName("msgIds")
    val msgIds: ArrayList<String>
) : BaseRequest()

package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

/**
 * Like SetMsgReadReq, the ids are sent as a JSON array under "msgIds".
 */
data class DeleteMsgReq(
    @SerializedName("msgIds")
    val msgIds: ArrayList<String>
) : BaseRequest()

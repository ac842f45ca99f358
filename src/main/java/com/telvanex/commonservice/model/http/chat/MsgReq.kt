/*
 * Request body that names one message by id under the Gson key msgId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class MsgReq(
    @SerializedName("msgId")
    val msgId: String
) : BaseRequest()

/*
 * Request body that lists several message ids at once, serialized by Gson as the JSON array
 * msgIds.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SetMsgReadReq(
    @SerializedName("msgIds")
    val msgIds: ArrayList<String>
) : BaseRequest()

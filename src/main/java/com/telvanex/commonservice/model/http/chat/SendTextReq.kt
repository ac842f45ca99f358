/*
 * Request body that sends plain text to one user; receiverId is serialized under the JSON key
 * userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendTextReq(
    @SerializedName("text")
    val text: String,

    @SerializedName("userId")
    val receiverId: String
) : BaseRequest()

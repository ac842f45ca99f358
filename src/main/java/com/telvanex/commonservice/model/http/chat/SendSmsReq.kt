/*
 * Request body with SMS text and a sender name; unlike its sibling send requests, it has no userId
 * field.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendSmsReq(
    @SerializedName("text")
    val text: String,

    @SerializedName("senderName")
    val senderName: String
) : BaseRequest()

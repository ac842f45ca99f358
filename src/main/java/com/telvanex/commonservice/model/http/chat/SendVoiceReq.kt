/*
 * Request body for a voice message: a file id fid, an integer duration dur and a receiver, whose
 * id goes out under the JSON key userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendVoiceReq (
    @SerializedName("fid")
    val fid: String,

    @SerializedName("dur")
    val dur: Int,

    @SerializedName("userId")
    val receiverId: String
) : BaseRequest()

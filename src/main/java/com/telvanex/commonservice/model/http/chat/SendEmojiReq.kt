/*
 * Request body that sends an emoji by id; the receiver's id is serialized under the JSON key
 * userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendEmojiReq (
    @SerializedName("emojiId")
    val emojiId: String,

    @SerializedName("userId")
    val receiverId: String
) : BaseRequest()

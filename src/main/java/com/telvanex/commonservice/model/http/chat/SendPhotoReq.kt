/*
 * Request body that sends a photo referenced by fid; receiverId is serialized under the JSON key
 * userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendPhotoReq(
    @SerializedName("fid")
    val fid: String,

    @SerializedName("userId")
    val receiverId: String
) : BaseRequest()

/*
 * Request body that carries only a user id, serialized under the Gson key userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SetMsgReadAllReq(
    @SerializedName("userId")
    val userId: String
) : BaseRequest()

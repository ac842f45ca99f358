/*
 * Per-user record parsed by Gson: a user id, an integer count and a lastDate held as a Long.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName

data class UnreadInfo(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("count")
    val count: Int,
    @SerializedName("lastDate")
    val lastDate: Long,
)

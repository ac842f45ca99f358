/*
 * Gson-mapped status of one message: an integer state, plus create and update times held as Long
 * values.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName

data class MsgState(
    @SerializedName("msgId")
    val msgId: String,
    @SerializedName("state")
    val state: Int,
    @SerializedName("create")
    val create: Long,
    @SerializedName("update")
    val update: Long,
)

/*
 * Request body describing one call from caller to callee, with Long start and end values, a
 * numeric type and an optional voip flag.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class CallLogReq(
    @SerializedName("caller")
    val caller: String,
    @SerializedName("callee")
    val callee: String,
    @SerializedName("start")
    val start: Long,
    @SerializedName("end")
    val end: Long,
    @SerializedName("type")
    val type: Int,
    @SerializedName("voip")
    var voip: Boolean? = null
) : BaseRequest()

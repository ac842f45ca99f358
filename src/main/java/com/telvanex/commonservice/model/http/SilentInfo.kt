/*
 * Gson-mapped silent-period entry holding an id, a week string and integer startMin and endMin
 * bounds. Unlike the request classes, it does not extend BaseRequest.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class SilentInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("week")
    val week: String,
    @SerializedName("startMin")
    val startMin: Int,
    @SerializedName("endMin")
    val endMin: Int
)

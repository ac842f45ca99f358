/*
 * Gson-mapped alarm record in which each property is read from and written to the JSON key of the
 * same name.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class AlarmInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("week")
    val week: String,
    @SerializedName("min")
    val min: Int,
    @SerializedName("status")
    val status: Boolean
)

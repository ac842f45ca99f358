/*
 * A plain Gson model with no base class for the JSON keys id, status and sim.
 */
package com.telvanex.commonservice.model.http.status

import com.google.gson.annotations.SerializedName

data class StatusData(
    @SerializedName("id")
    val id: String,
    @SerializedName("status")
    val status: Boolean,
    @SerializedName("sim")
    val sim: Int,
)

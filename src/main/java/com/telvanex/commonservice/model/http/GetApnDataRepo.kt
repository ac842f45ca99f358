/*
 * Gson maps a reply holding an APN data url and its updatedTm, read as a Long.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetApnDataRepo(
    @SerializedName("url") val url: String,
    @SerializedName("updatedTm") val updatedTm: Long
) : BaseResponse<GetApnDataRepo>()

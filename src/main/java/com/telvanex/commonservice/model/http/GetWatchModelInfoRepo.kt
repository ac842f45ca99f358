/*
 * Gson maps a reply carrying the watch's model, device attribute and device type, all as Strings.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetWatchModelInfoRepo(
    @SerializedName("model") val model: String,
    @SerializedName("deviceAttribute") val deviceAttribute: String,
    @SerializedName("deviceType") val deviceType: String
) : BaseResponse<GetWatchModelInfoRepo>()

/*
 * Gson reads the nested data object into a StatusData instance.
 */
package com.telvanex.commonservice.model.http.status

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class StatusGetRepo(
    @SerializedName("data")
    val data: StatusData
) : BaseResponse<StatusGetRepo>()

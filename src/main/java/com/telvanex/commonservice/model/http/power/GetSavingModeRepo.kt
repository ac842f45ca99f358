/*
 * Gson reads the integer mode key into mode, and the class passes itself as BaseResponse's type
 * argument.
 */
package com.telvanex.commonservice.model.http.power

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetSavingModeRepo(
    @SerializedName("mode")
    val mode: Int
) : BaseResponse<GetSavingModeRepo>()

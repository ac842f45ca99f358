/*
 * Reads an integer from the top-level JSON key "coin", not nested under "data".
 */
package com.telvanex.commonservice.model.http.etc

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetXCoinRepo (
    @SerializedName("coin")
    val coin: Int
):BaseResponse<GetXCoinRepo>()

/*
 * Wraps one ContentData under the JSON key "data" in a typed BaseResponse.
 */
package com.telvanex.commonservice.model.http.content

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetContentRepo (
    @SerializedName("data")
    val `data`: ContentData
):BaseResponse<GetContentRepo>()

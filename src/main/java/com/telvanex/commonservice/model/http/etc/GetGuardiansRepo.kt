/*
 * Wraps a list of GuardianInfo under the JSON key "data" in a typed BaseResponse.
 */
package com.telvanex.commonservice.model.http.etc

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetGuardiansRepo (
    @SerializedName("data")
    val `data`: List<GuardianInfo>
):BaseResponse<GetGuardiansRepo>()

/*
 * Gson sends one Boolean under the JSON key status.
 */
package com.telvanex.commonservice.model.http.status

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class StatusInfoReq(
    @SerializedName("status")
    val status: Boolean
) : BaseRequest()

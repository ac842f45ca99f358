/*
 * Sends an integer state and a guardianId string in a BaseRequest, under the keys "state" and
 * "guardianId".
 */
package com.telvanex.commonservice.model.http.etc

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SOSReq(
    @SerializedName("state")
    val state: Int,
    @SerializedName("guardianId")
    val guardianId: String
) : BaseRequest()

/*
 * Request body sending a single integer tracking status under the key status.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class LocationTrackingStatusReq(
    @SerializedName("status")
    val status: Int
) : BaseRequest()

/*
 * Request that uploads a list of StepCountHistoryData entries under the JSON key data.
 */
package com.telvanex.commonservice.model.http.step.count

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class StepCountHistoryReq(
        @SerializedName("data")
        val data: List<StepCountHistoryData>): BaseRequest()

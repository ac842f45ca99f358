/*
 * A response that carries one total step count, read from the "step" key.
 */
package com.telvanex.commonservice.model.http.step.count

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class StepCountTotalRepo(
        @SerializedName("step")
        val step: Int)
    : BaseResponse<StepCountTotalRepo>()

/*
 * Gson request body for one step reading: a step count, an optional distance string and a tm
 * value.
 */
package com.telvanex.commonservice.model.http.step

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class StepCountReq(
        @SerializedName("step")
        val step: Int,
        @SerializedName("distance")
        var distance: String? = null,
        @SerializedName("tm")
        val tm: Long): BaseRequest()

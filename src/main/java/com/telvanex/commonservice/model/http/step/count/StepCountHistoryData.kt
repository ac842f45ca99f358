/*
 * One entry of a step history upload; date and count are both strings.
 */
package com.telvanex.commonservice.model.http.step.count

import com.google.gson.annotations.SerializedName

data class StepCountHistoryData(
        @SerializedName("date")
        val date: String,
        @SerializedName("count")
        val count: String
)

/*
 * Holds step counts as strings. `today` starts at "0", `history` is a comma-separated list that
 * starts as "0,", and `day` defaults to the current day of year from the ICU Calendar when the
 * object is created.
 */
package com.telvanex.commonservice.model.database

import android.icu.util.Calendar
import com.google.gson.annotations.SerializedName

data class StepDbEntity(
    @SerializedName("_id")
    val _id: Long = 0,

    @SerializedName("today")
    var today: String = "0",

    /**
     * 历史步数，以逗号分隔
     */
    @SerializedName("history")
    var history: String = "0,",

    @SerializedName("day")
    var day: String = Calendar.getInstance().get(Calendar.DAY_OF_YEAR).toString()
) : BaseDbEntity()

/*
 * Holds a single "_id" value as a Long, which stays -1 when none is given.
 */
package com.telvanex.commonservice.model

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.database.BaseDbEntity

data class ApnIds(
    @SerializedName("_id")
    var _id: Long = -1
) : BaseDbEntity()

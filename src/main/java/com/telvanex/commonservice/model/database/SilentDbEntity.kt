/*
 * Holds one silent-period row whose fields are strings, serialized by Gson under the same key
 * names. `from` fills the row in place from a `SilentInfo`, copying its id, start, end and week,
 * and returns the same instance so calls can be chained. `alarmId` is left unchanged by `from`.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.SilentInfo

data class SilentDbEntity(
    @SerializedName("alarmId")
    var alarmId: Int = 0,

    @SerializedName("serverId")
    var serverId: String? = null,

    @SerializedName("startMin")
    var startMin: String? = null,// 开始时间

    @SerializedName("endMin")
    var endMin: String? = null,// 结束时间

    @SerializedName("repeat")
    var repeat: String? = null// 重复时间

) : BaseDbEntity() {

    /**
     * Joins start, end and repeat with commas, and null fields print as "null". For example, "60",
     * "120" and null give "60,120,null".
     */
    override fun toString(): String {
        return "$startMin,$endMin,${repeat}"
    }

    fun from(info: SilentInfo): SilentDbEntity {
        serverId = info.id
        // Start and end are converted to text with `toString`.
        startMin = info.startMin.toString()
        endMin = info.endMin.toString()
        repeat = info.week
        return this
    }
}

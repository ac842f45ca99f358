/*
 * Alarm record stored with string fields; from fills it from a server AlarmInfo, splitting its
 * minute count into hour and minute.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.AlarmInfo

data class AlarmDbEntity(
    @SerializedName("alarmId")
    var alarmId:Int = 0,

    @SerializedName("serverId")
    var serverId: String? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("hour")
    var hour: String? = null,

    @SerializedName("minute")
    var minute: String? = null,

    @SerializedName("enabled")
    var enabled: String? = null,

    @SerializedName("repeat")
    var repeat: String? = null
) : BaseDbEntity() {
    /**
     * Only the schedule fields, comma-joined; ids and title are left out.
     */
    override fun toString(): String {
        return "$hour,$minute,$enabled,${repeat}"
    }

    /**
     * Overwrites this object in place and returns it; alarmId is kept.
     */
    fun from(info: AlarmInfo): AlarmDbEntity {
        //以服务器的id为准
        this.serverId = info.id
        this.title = info.name
        // An integer min of 450 gives hour "7", minute "30".
        this.hour = (info.min / 60).toString()
        this.minute = (info.min % 60).toString()
        this.enabled = info.status.toString()
        this.repeat = info.week
        return this
    }
}

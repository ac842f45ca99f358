/*
 * Alarm-list response that adds the AlarmInfo list under the data key to the inherited envelope
 * fields.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetAlarmListRepo(
    @SerializedName("data")
    val data: List<AlarmInfo>
) : BaseResponse<GetAlarmListRepo>()

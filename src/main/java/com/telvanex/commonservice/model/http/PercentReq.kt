/*
 * Request reporting the watch battery level and charging flag, plus a temperature and protection
 * status that may be null. A protection value of 0 marks a ground-fault protection fault.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class PercentReq(
    @SerializedName("battery")
    val battery: String, //手表电量
    @SerializedName("isCharging")
    val isCharging: Boolean,
    @SerializedName("temper")
    val temper: String?, //	温度
    @SerializedName("protection")
    val protection: Int? //防护(保护接地故障)状态 0表示保护接地故障
) : BaseRequest()

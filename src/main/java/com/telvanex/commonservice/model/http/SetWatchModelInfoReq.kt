/*
 * Request reporting the watch model value (the released IMEI or serial number), its device
 * attribute (0 for adult mode, 1 for child mode) and its device type. All three fields are
 * required strings.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class SetWatchModelInfoReq(
    @SerializedName("model")
    val model: String, //手表中 释放的IMEI或序列号
    @SerializedName("deviceAttribute")
    val deviceAttribute: String,//手表属性  成人模式0  儿童模式1
    @SerializedName("deviceType")
    val deviceType: String, //手表型号
) : BaseRequest()

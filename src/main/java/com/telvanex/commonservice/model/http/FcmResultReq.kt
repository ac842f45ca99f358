/*
 * Request body that reports a network result as an Int, plus an optional reason object.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class FcmResultReq(
    @SerializedName("result")
    var result: Int = 0, // 网络请求结果
    @SerializedName("reason")
    var reason: FcmResultReqReason? = null // 请求接口信息
) : BaseRequest()

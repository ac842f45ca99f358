/*
 * Details of the request behind an FcmResultReq, namely its urlPath, code and tid, each defaulting
 * to an empty string.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class FcmResultReqReason(
    @SerializedName("urlPath")
    var urlPath: String = "",
    @SerializedName("code")
    var code: String = "",
    @SerializedName("tid")
    var tid: String = ""
)

/*
 * Gson writes fid and tm under JSON keys of the same names, with tm held as a Long.
 */
package com.telvanex.commonservice.model.http.log

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SaveLogReq(
    @SerializedName("fid")
    val fid: String,
    @SerializedName("tm")
    val tm: Long,
) : BaseRequest()

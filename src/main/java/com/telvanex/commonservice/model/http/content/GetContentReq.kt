/*
 * Sends a single cid in a BaseRequest, which Gson writes under the key "cid".
 */
package com.telvanex.commonservice.model.http.content

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class GetContentReq (
    @SerializedName("cid")
    val cid: String
) : BaseRequest()

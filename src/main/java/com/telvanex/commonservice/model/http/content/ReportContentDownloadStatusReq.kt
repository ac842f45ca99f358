/*
 * Sends a cid and a status in a BaseRequest; status is a plain String that nothing here checks.
 */
package com.telvanex.commonservice.model.http.content

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class ReportContentDownloadStatusReq (
    @SerializedName("cid")
    val cid: String,
    @SerializedName("status")
    val status: String
) : BaseRequest()

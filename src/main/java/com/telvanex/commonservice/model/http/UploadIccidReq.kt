/*
 * Request carrying the SIM ICCID, serialized under the uppercase JSON key ICCID.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class UploadIccidReq(
    @SerializedName("ICCID")
    val iccid: String
) : BaseRequest()

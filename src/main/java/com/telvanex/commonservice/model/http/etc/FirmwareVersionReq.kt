/*
 * Sends one version string in a BaseRequest, which Gson writes under "version".
 */
package com.telvanex.commonservice.model.http.etc

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class FirmwareVersionReq (
    @SerializedName("version")
    val version: String
) : BaseRequest()

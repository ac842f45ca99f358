/*
 * Request body carrying a required secret and an optional firmware version, which defaults to
 * null; Gson serializes both under the annotated JSON keys.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class InitReq(
    @SerializedName("secret")
    val secret: String,
    @SerializedName("firmwareVersion")
    var firmwareVersion: String? = null, //固件版本号
) : BaseRequest()

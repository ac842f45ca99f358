/*
 * Gson sends one integer, mode, under the JSON key mode.
 */
package com.telvanex.commonservice.model.http.power

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SetSavingModeReq(
    @SerializedName("mode")
    val mode: Int
) : BaseRequest()

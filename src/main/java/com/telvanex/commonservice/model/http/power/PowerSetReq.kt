/*
 * Gson sends a single Boolean, power, under the JSON key power.
 */
package com.telvanex.commonservice.model.http.power

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class PowerSetReq(
    @SerializedName("power")
    val power: Boolean
) : BaseRequest()

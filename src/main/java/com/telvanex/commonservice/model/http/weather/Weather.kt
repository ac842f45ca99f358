/*
 * Holds one weather entry; Gson fills its icon, code and description from the JSON keys of the
 * same names.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName

data class Weather(
    @SerializedName("icon")
    var icon: String? = null,

    @SerializedName("code")
    var code: String? = null,

    @SerializedName("description")
    var description: String? = null
)

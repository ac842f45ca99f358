/*
 * Holds a location report as a mutable request body that Gson writes under the JSON key in each
 * annotation. It carries a GPS flag with lat, lng and rad, cell tower and Wi-Fi access point
 * lists, address parts, and device status such as battery, charging, step, distance and cause.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

/**
 * Every field has a default, so the class can be built with no arguments. The tm default is read
 * once per instance as whole Unix seconds, because integer division drops the milliseconds:
 * 1700000000999 ms gives 1700000000. Lat, lng and rad are strings, not numbers.
 */
data class CombainPositionReq(
    @SerializedName("gps")
    var gps: Boolean = false,
    @SerializedName("lat")
    var lat: String? = null,
    @SerializedName("lng")
    var lng: String? = null,
    @SerializedName("rad")
    var rad: String? = null,
    @SerializedName("radioType")
    var radioType: String? = null,
    @SerializedName("cellTowers")
    var cellTowers: ArrayList<CellTowers>? = null,
    @SerializedName("wifiAPs")
    var wifiAPs: ArrayList<WifiAPs>? = null,
    @SerializedName("tm")
    var tm: Long = System.currentTimeMillis() / 1000,
    @SerializedName("countryCode")
    var countryCode: String? = null,
    @SerializedName("province")
    var province: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("addr1")
    var addr1: String? = null,
    @SerializedName("addr2")
    var addr2: String? = null,
    @SerializedName("poi")
    var poi: String? = null,
    @SerializedName("battery")
    var battery: String? = null,
    @SerializedName("isCharging")
    var isCharging: Boolean? = null,
    @SerializedName("step")
    var step: Int? = null,
    @SerializedName("distance")
    var distance: String? = null,
    @SerializedName("cause")
    var cause: Int? = null

    ) : BaseRequest() {


}

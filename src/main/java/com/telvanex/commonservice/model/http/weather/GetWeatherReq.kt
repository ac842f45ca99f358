/*
 * Weather request whose nullable fields cover a city id, lat and lng strings, and a radio type
 * with cell tower and Wi-Fi access point lists.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest
import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.WifiAPs

/**
 * Every field is a var defaulting to null, so an empty instance can be built and only the known
 * fields set afterwards.
 */
data class GetWeatherReq(
        @SerializedName("cityId")
        var cityId: Long? = null,
        @SerializedName("lat")
        var lat: String? = null,
        @SerializedName("lng")
        var lng: String? = null,
        @SerializedName("radioType")
        var radioType: String? = null,
        @SerializedName("cellTowers")
        var cellTowers: ArrayList<CellTowers>? = null,
        @SerializedName("wifiAPs")
        var wifiAPs: ArrayList<WifiAPs>? = null
): BaseRequest()

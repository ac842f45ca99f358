/*
 * City record read from the data field of GetCityIdRepo; all six fields, including the lat and lng
 * coordinates, are plain non-null strings mapped by their JSON names.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName

data class CityData(
        @SerializedName("cityId")
        val cityId: String,
        @SerializedName("cityName")
        val cityName: String,
        @SerializedName("countryCode")
        val countryCode: String,
        @SerializedName("countryFull")
        val countryFull: String,
        @SerializedName("lat")
        val lat: String,
        @SerializedName("lng")
        val lng: String
)

/*
 * Caches one weather snapshot as strings for storage and Gson serialization. `from` overwrites the
 * city, update time, weather code and the three temperatures from a `WeatherData` in place and
 * returns this same instance. `_id` must be given at construction and `from` never changes it.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.weather.WeatherData

data class WeatherDbEntity(
    @SerializedName("_id")
    var _id: Long,

    @SerializedName("city")
    var city: String? = null, // 城市

    @SerializedName("update_time")
    var update_time: String? = null, // 更新时间

    @SerializedName("weather_type")
    var weather_type: String? = null, // 天气类型

    @SerializedName("temperature_current")
    var temperature_current: String? = null, // 温度

    @SerializedName("temperature_low")
    var temperature_low: String = "0", // 低温

    /**
     * 高温
     */
    @SerializedName("temperature_high")
    var temperature_high: String = "0"

) : BaseDbEntity() {

    fun from(info: WeatherData): WeatherDbEntity {
        city = info.cityName
        // Uses the observation time, falling back to `datetime` only when `obTime` is null.
        update_time = (info.obTime ?: info.datetime)
        weather_type = info.weather.code
        temperature_current = info.temp
        temperature_low = info.minTemp
        temperature_high = info.maxTemp
        return this
    }
}

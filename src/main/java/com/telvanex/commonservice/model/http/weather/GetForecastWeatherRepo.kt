/*
 * Response holding a list of WeatherData under data, unlike the single entry in
 * GetCurrentWeatherRepo.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetForecastWeatherRepo(
        @SerializedName("data")
        val data: ArrayList<WeatherData>): BaseResponse<GetForecastWeatherRepo>()

/*
 * Response holding one WeatherData under data, with BaseResponse parameterized by this class
 * itself.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetCurrentWeatherRepo(
        @SerializedName("data")
        val data: WeatherData): BaseResponse<GetCurrentWeatherRepo>()

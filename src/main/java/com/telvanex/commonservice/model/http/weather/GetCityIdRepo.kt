/*
 * Response holding one CityData under data; BaseResponse is parameterized with this class itself.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class GetCityIdRepo(
        @SerializedName("data")
        val data: CityData): BaseResponse<GetCityIdRepo>()

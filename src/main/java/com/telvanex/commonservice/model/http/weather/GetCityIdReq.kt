/*
 * Request carrying a single name string, sent under the JSON key name.
 */
package com.telvanex.commonservice.model.http.weather

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class GetCityIdReq(
        @SerializedName("name")
        val name: String): BaseRequest()

/*
 * Request body reporting one GPS position, with each field serialized by Gson under the key given
 * in its SerializedName annotation and sent alongside whatever BaseRequest itself carries.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

/**
 * Latitude, longitude, radius and timestamp must be given at construction; the address, battery,
 * step, distance and cause fields are nullable vars, so they can be filled in afterwards.
 */
data class GpsLocationReq(
    @SerializedName("lat")
    val lat:String,
    @SerializedName("lng")
    val lng:String,
    @SerializedName("rad")
    val rad:String,
    @SerializedName("tm")
    val tm:Long,
    @SerializedName("countryCode")
    var countryCode:String? = null,
    @SerializedName("province")
    var province:String? = null,
    @SerializedName("city")
    var city:String? = null,
    @SerializedName("addr1")
    var addr1:String? = null,
    @SerializedName("addr2")
    var addr2:String? = null,
    @SerializedName("poi")
    var poi:String? = null,
    @SerializedName("battery")
    var battery:String? = null,
    @SerializedName("isCharging")
    var isCharging:Boolean? = null,
    @SerializedName("step")
    var step:Int? = null,
    @SerializedName("distance")
    var distance:String? = null,
    @SerializedName("cause")
    var cause:Int? = null,
    ) : BaseRequest()

/*
 * Gson request body built from a radio type, a list of cell towers and a Long tm. Every other
 * field, including Wi-Fi access points, address parts, battery, step and cause, defaults to null
 * and is a var, so callers can fill it in after construction. Default Gson settings leave fields
 * that are still null out of the JSON.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class CellLocationReq(
    @SerializedName("radioType") val radioType: String,
    @SerializedName("cellTowers") val cellTowers: ArrayList<CellTowers>,
    @SerializedName("wifiAPs") var wifiAPs: ArrayList<WifiAPs>? = null,
    @SerializedName("tm") val tm: Long,
    @SerializedName("countryCode") var countryCode: String? = null,
    @SerializedName("province") var province: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("addr1") var addr1: String? = null,
    @SerializedName("addr2") var addr2: String? = null,
    @SerializedName("poi") var poi: String? = null,
    @SerializedName("battery") var battery: String? = null,
    @SerializedName("isCharging") var isCharging: Boolean? = null,
    @SerializedName("step") var step: Int? = null,
    @SerializedName("distance") var distance: String? = null,
    @SerializedName("cause") var cause: Int? = null
) : BaseRequest()

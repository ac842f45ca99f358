/*
 * Gson model of one cell tower in CellLocationReq.cellTowers: id, areaCode and mnc are required,
 * while strength, mcc and connected default to null.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName

data class CellTowers(@SerializedName("id") val id: Int,
                     @SerializedName("areaCode") val areaCode: Int,
                     @SerializedName("strength") var strength: Int? = null,
                     @SerializedName("mcc") var mcc: Int? = null,
                     @SerializedName("mnc") val mnc: Int,
                     @SerializedName("connected") var connected: Boolean? = null)

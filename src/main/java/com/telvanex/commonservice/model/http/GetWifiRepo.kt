/*
 * The JSON key "data" lands in wifiList, a list of WifiInfo entries.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetWifiRepo(
    @SerializedName("data") val wifiList: List<WifiInfo>
) : BaseResponse<GetWifiRepo>()

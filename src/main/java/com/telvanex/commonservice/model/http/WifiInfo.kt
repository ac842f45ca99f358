/*
 * Gson-mapped Wi-Fi entry with an id, SSID, password and security type. The security type is given
 * as wpa, wep or an empty string, and its JSON key is security_type.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class WifiInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("ssid")
    val ssid: String, //wifi名
    @SerializedName("password")
    val password: String, //密码
    @SerializedName("security_type")
    val securityType: String, //wifi加密方式(wpa/wep/"")
) {

}

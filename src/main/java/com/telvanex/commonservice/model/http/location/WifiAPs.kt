/*
 * Describes one scanned Wi-Fi access point; only the MAC address is required, while age, channel,
 * noise and strength default to null.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName

data class WifiAPs(
    @SerializedName("macAddr")
    val macAddr:String, // Wifi的MAC地址
    @SerializedName("age")
    val age:Long? = null,
    @SerializedName("channel")
    val channel:Int? = null, // Wifi信道(非必选)
    @SerializedName("noise")
    val noise:Int? = null, // 探测到的信号噪音（非必选）
    @SerializedName("strength")
    val strength:Int? = null, // 探测到的信号强度（非必选）
)

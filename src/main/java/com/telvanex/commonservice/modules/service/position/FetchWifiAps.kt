/*
 * Returns the Wi-Fi access point list taken from WifiManager.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.WifiAPs

/**
 * 获取Wifi信息
 * */
suspend fun fetchWifiAps(): ArrayList<WifiAPs> {
    return WifiManager.getWifiAps()
}

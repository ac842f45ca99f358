/*
 * Answers a pushed message by fetching Wi-Fi settings over HTTP and, when the reply is a
 * GetWifiRepo, asks WifiManager to connect with the first entry's credentials.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.GetWifiRepo
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.service.position.WifiManager
import com.telvanex.commonservice.utils.Logger

suspend fun getWifiForMessage(msg: BaseMessage<*>) {
    // The push id goes both into the request and to the executor; a message without data throws
    // here.
    val pushId = msg.data!!.xpPushId
    val flowable = FlowableFactory.getFlowable("/v2/watch/wifi/get", null, pushId)
    val wifiInfo = XPHttpServiceExecutor.execute(pushId, null, flowable)
    // Any other reply type is ignored without logging.
    if (wifiInfo is GetWifiRepo) {
        // Only the first entry is used; an empty list leaves Wi-Fi alone.
        val wifi = wifiInfo.wifiList.firstOrNull() ?: return
        Logger.d("getWifi", "get wifi: [${wifi.id} -- ${wifi.ssid} -- ${wifi.securityType}]")
        WifiManager.connect(wifi.ssid, wifi.password, wifi.securityType)

    }
}

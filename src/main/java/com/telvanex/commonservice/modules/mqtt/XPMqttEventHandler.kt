package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.mqtt.BaseMessage

/**
 * Handlers for the push events XpTopic hands over, one per event code (xpEt):
 *
 * | code | handler                          | request                               |
 * |------|----------------------------------|---------------------------------------|
 * | 1020 | startPositionTracking(msg)       | start tracking (MODE_START_TRACKING)  |
 * | 1030 | stopPositionTracking(msg)        | stop tracking (MODE_STOP_TRACKING)    |
 * | 1040 | statusForMessage()               | /v2/watch/status/get                  |
 * | 1050 | setLocationTrackingStatus(msg)   | /v2/location/tracking/status          |
 * | 1060 | syncContactList(msg)             | /v2/contact/list (activated only)     |
 * | 1070 | powerSetForMessage()             | /v2/watch/power/set (activated only)  |
 * | 1120 | resetForMessage(msg)             | /v2/watch/factory/reset (activated only) |
 * | 1220 | syncPowerSavingMode(msg)         | /v2/mode/power/saving/get             |
 * | 1260 | stepCountForMessage(msg)         | /v2/step/count                        |
 * | 1280 | reportBatteryPercent(msg)        | /v2/battery/percent                   |
 * | 1290 | getWifiForMessage(msg)           | /v2/watch/wifi/get                    |
 * | 1300 | statusInfoForMessage(msg)        | /v2/watch/status/info                 |
 * | 1310 | setWatchNetworkStatus(msg)       | /v2/watch/network/status/set          |
 * | 1330 | getTempThresholdForMessage(msg)  | /v2/watch/temperature/threshold/get   |
 * | 1360 | requestFirmwareVersion(msg)      | /v2/etc/watch/firmware/version        |
 * | 1510 | fetchXCoin(msg)                  | /v2/etc/coin/count                    |
 * | 1550 | setWatchModelInfo(msg)           | /v2/etc/watch/model/set               |
 *
 * The activated-only checks are made by XpTopic before the call.
 */
object XPMqttEventHandler {

    suspend fun handleEvent1020(msg: BaseMessage<*>) = startPositionTracking(msg)

    suspend fun handleEvent1030(msg: BaseMessage<*>) = stopPositionTracking(msg)

    suspend fun handleEvent1040() = statusForMessage()

    suspend fun handleEvent1050(msg: BaseMessage<*>) = setLocationTrackingStatus(msg)

    suspend fun handleEvent1060(msg: BaseMessage<*>) = syncContactList(msg)

    suspend fun handleEvent1070() = powerSetForMessage()

    suspend fun handleEvent1120(msg: BaseMessage<*>) = resetForMessage(msg)

    suspend fun handleEvent1220(msg: BaseMessage<*>) = syncPowerSavingMode(msg)

    suspend fun handleEvent1260(msg: BaseMessage<*>) = stepCountForMessage(msg)

    suspend fun handleEvent1280(msg: BaseMessage<*>) = reportBatteryPercent(msg)

    suspend fun handleEvent1290(msg: BaseMessage<*>) = getWifiForMessage(msg)

    suspend fun handleEvent1300(msg: BaseMessage<*>) = statusInfoForMessage(msg)

    suspend fun handleEvent1310(msg: BaseMessage<*>) = setWatchNetworkStatus(msg)

    suspend fun handleEvent1330(msg: BaseMessage<*>) = getTempThresholdForMessage(msg)

    suspend fun handleEvent1360(msg: BaseMessage<*>) = requestFirmwareVersion(msg)

    suspend fun handleEvent1510(msg: BaseMessage<*>) = fetchXCoin(msg)

    suspend fun handleEvent1550(msg: BaseMessage<*>) = setWatchModelInfo(msg)
}

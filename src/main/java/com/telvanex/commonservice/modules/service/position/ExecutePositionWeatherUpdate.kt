/*
 * Waits for a pending Wi-Fi scan and, without requesting a position, refreshes weather from the
 * cell tower map and the scanned access points. Nothing is sent when the scan found no access
 * points or the mode is not Position.MODE_ONCE.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.modules.service.WeatherService
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.Deferred

suspend fun Position.executePositionWeatherUpdate(
    wifiAPs: Deferred<ArrayList<WifiAPs>>,
    operateMode: Int,
    cellTowerInfo: HashMap<String, ArrayList<CellTowers>>
) {
    Logger.d("executePosition", "do not position only update weather, before await for wifiAPs")
    // Suspends until the scan finishes; if the Deferred failed, its exception is thrown here.
    val result = wifiAPs.await()
    Logger.d(
        "executePosition",
        "do not position only update weather,after await for wifiAPs: ${result.size}, mode : $operateMode"
    )
    if (result.size > 0) {
        if (operateMode == Position.MODE_ONCE) {
            WeatherService.updateWeather(cellTowerInfo, result)
        }
    }
}

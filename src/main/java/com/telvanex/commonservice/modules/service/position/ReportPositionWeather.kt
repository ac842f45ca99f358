/*
 * Starts a weather update from the cell and Wi-Fi data, only for single-shot positioning and only
 * when at least one Wi-Fi access point was found.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.modules.service.WeatherService

suspend fun reportPositionWeather(
    result: ArrayList<WifiAPs>,
    type: Int, cellInfo: HashMap<String, ArrayList<CellTowers>>?
) {
    //upload weather
    if (result.size > 0 && type == Position.MODE_ONCE) {
        WeatherService.updateWeather(cellInfo, result)
    }
}

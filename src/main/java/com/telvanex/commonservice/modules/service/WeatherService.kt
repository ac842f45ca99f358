/*
 * Refreshes the stored weather from a location fingerprint of cell towers and Wi-Fi access points.
 * updateWeather allows at most one refresh per hour, using a timestamp kept on watchBaseInfo. It
 * runs the current and forecast requests at the same time and waits for both. It then writes one
 * database row per forecast entry, keyed by its index. Row 0 also carries the current city, the
 * current temperature and the update time.
 */
package com.telvanex.commonservice.modules.service

import com.telvanex.commonservice.model.database.WeatherDbEntity
import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.model.http.weather.GetCurrentWeatherRepo
import com.telvanex.commonservice.model.http.weather.GetForecastWeatherRepo
import com.telvanex.commonservice.model.http.weather.GetWeatherReq
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object WeatherService {

    suspend fun updateWeather(cellInfo: HashMap<String, ArrayList<CellTowers>>?, wifiAPs: ArrayList<WifiAPs>?) {
        // Refresh at most once per hour
        if (System.currentTimeMillis() - WatchStateChangeImpl.watchBaseInfo.lastCurrentWeatherUpdate <= 60 * 60 * 1000)
            return

        // Both jobs are started before either is awaited, so the two requests run concurrently.
        // Because they run in GlobalScope, they are not tied to the caller's scope.
        val rspCurrent = GlobalScope.async { getCurrentWeather(cellInfo, wifiAPs)}
        val rspForecast = GlobalScope.async { getForecastWeather(cellInfo, wifiAPs)}
        val curResult = rspCurrent.await()
        val forecastResult = rspForecast.await()

        // Either result being null aborts the refresh without touching the timestamp.
        // getCurrentWeather may already have written row 0 by then.
        if(curResult == null || forecastResult == null)
            return
        else {
            WatchStateChangeImpl.watchBaseInfo.lastCurrentWeatherUpdate = System.currentTimeMillis()
        }

        // This entity is only used to copy the city and current temperature onto forecast row 0.
        var weatherCurrentEntity = WeatherDbEntity(0L).from(curResult.data)

        for (index in 0 until forecastResult.data.size) {
            var weatherForecastEntity = WeatherDbEntity(index.toLong()).from(forecastResult.data[index])
            if(index == 0) {
                weatherForecastEntity.city = weatherCurrentEntity.city
                weatherForecastEntity.temperature_current = weatherCurrentEntity.temperature_current
                // The update time is local time to the minute.
                weatherForecastEntity.update_time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            }
            DatabaseManager.updateWeather(weatherForecastEntity)
        }
    }

    private suspend fun getCurrentWeather(cellInfo: HashMap<String, ArrayList<CellTowers>>?, wifiAPs: ArrayList<WifiAPs>?): GetCurrentWeatherRepo? {
        cellInfo?.let {
            // Only the first radio type key and its tower list are sent. An empty map makes first() throw
            // NoSuchElementException.
            val req = GetWeatherReq(
                radioType = it.keys.first(),
                cellTowers = it.values.first(),
                wifiAPs = wifiAPs
            )

            val flowable = RetrofitFactory.retrofit().getCurrentWeather(req).flowable

            // The as? cast turns a response of any other type into null, which callers treat as
            // failure.
            val result = XPHttpServiceExecutor.execute(null, req, flowable) as? GetCurrentWeatherRepo
            if (result != null) {
                // Row 0 is written as soon as the current weather arrives; the forecast loop
                // writes row 0 again afterwards.
                DatabaseManager.updateWeather(WeatherDbEntity(0L).from(result.data))
            }
            return result

        } ?: run {
            return null
        }

    }

    private suspend fun getForecastWeather(cellInfo: HashMap<String, ArrayList<CellTowers>>?, wifiAPs: ArrayList<WifiAPs>?): GetForecastWeatherRepo? {
        cellInfo?.let {
            // This builds the same request as getCurrentWeather, with the same non-empty map
            // requirement.
            val req = GetWeatherReq(
                radioType = it.keys.first(),
                cellTowers = it.values.first(),
                wifiAPs = wifiAPs
            )

            // The forecast is fetched by path through FlowableFactory, not through a Retrofit
            // interface method.
            val flowable = FlowableFactory.getFlowable("/v2/weather/forecast", req, null)

            return XPHttpServiceExecutor.execute(null, req, flowable) as? GetForecastWeatherRepo

        } ?: run {
            return null
        }
    }


}

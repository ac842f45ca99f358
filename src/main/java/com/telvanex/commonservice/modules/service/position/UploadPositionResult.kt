package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.model.http.location.CombainPositionReq
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun Position.uploadPositionResult(wifiAPs: Deferred<ArrayList<WifiAPs>> , mode:Int, cellInfo:HashMap<String,ArrayList<CellTowers>>?, pushId:String? , request: CombainPositionReq) {
    Logger.d("executePosition", "reportPositionResult, before await for wifiAPs")
    // Suspends until the Wi-Fi scan finishes; the location request below is sent only after this.
    val wifiList = wifiAPs.await()
    Logger.d("executePosition", "reportPositionResult,after await for wifiAPs: " + wifiList.size + ", mode : " + mode)
    if (cellInfo != null && wifiList.size > 0) {
        // Launched without being awaited, so the cell report neither delays nor blocks the
        // location request. It runs only with cell data and at least one access point.
        GlobalScope.launch {
            reportPositionWeather(wifiList,mode,cellInfo)
        }
    }
    XPHttpServiceExecutor.execute(pushId,request,FlowableFactory.getFlowable("/v2/location",request,pushId))
    // Only requests without a push id refresh XCoin.
    if (pushId == null) {
        this.refreshXCoin()
    }
}

/*
 * Passes the GPS request type to GpsManager and returns its result, which may be null.
 */
package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.location.GpsLocationReq

/**
 * 获取GPS信息
 * */
suspend fun fetchGpsLocation(type: Int): GpsLocationReq? {
    return GpsManager.getGpsLocationInfo(type)
}

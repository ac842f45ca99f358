package com.telvanex.commonservice.modules.service.position

/**
 * Live tracking states published by GpsHandler. START (sent with TRACK) reports status 1 to
 * /v2/location/tracking/status, STOP reports status 2.
 */
enum class LocationStatus {
    START,
    STOP,
    TRACK
}

suspend fun Position.Companion.publishGpsStart(code: String?, vararg status: LocationStatus) {
    if (LocationStatus.STOP in status) gpsTrackingStop(code) else gpsTrackingStart(code)
}

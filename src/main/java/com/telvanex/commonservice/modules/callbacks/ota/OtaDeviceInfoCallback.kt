/*
 * Supplies the OTA library with device identity on request: the configured IMEI with an "IMEI:"
 * prefix as device id, Build.ID for both the release and the firmware version, the fixed UNKNOWN
 * string as carrier, and Build values for the rest.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import android.os.Build
import com.quatelix.ota.callback.IDeviceInfoCallback
import com.telvanex.commonservice.model.Config

object OtaDeviceInfoCallback : IDeviceInfoCallback {

    private const val TAG = "RsDeviceInfoListener"
    private const val UNKNOWN = "UNKNOWN"

    override fun getDeviceId(): String {
        return "IMEI:${Config.IMEI}"
    }

    override fun getSystemReleaseVersion(): String {
        return Build.ID
    }

    override fun getCarrier(): String {
        return UNKNOWN
    }

    override fun getFirmwareVersion(): String {
        return Build.ID
    }

    override fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    override fun getModel(): String {
        return Build.MODEL
    }

    override fun getBuildTime(): String {
        // Build.TIME is milliseconds since the epoch, sent as its decimal string.
        return Build.TIME.toString()
    }
}

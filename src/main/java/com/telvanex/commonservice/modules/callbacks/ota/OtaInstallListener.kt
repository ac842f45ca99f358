/*
 * Receives the OTA library's install callbacks and logs each one. Every event except start is
 * handed to the observer, so progress, success with or without reboot, and both kinds of failure
 * reach one place.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import com.quatelix.ota.callback.InstallListener
import com.telvanex.commonservice.utils.Logger

/**
 * Maps install events to the observer under different names: onInstallSuccess goes to
 * onInstallCheckSuccess and onInstallFailure goes to onInstallCheckFail.
 */
class OtaInstallListener(private val observer: OtaStatusObserver) : InstallListener {

    override fun onStart() {
        Logger.d("OtaManager-OtaInstallListener", "onStart")
    }

    override fun onProgress(progress: Float, average: Int) {
        Logger.d("OtaManager-OtaInstallListener", "onProgress: $progress, $average")
        // The Float progress is truncated, not rounded, so 99.7 arrives as 99.
        observer.installProgress(progress.toInt())
    }

    override fun onInstallSuccessNeedReboot() {
        Logger.d("OtaManager-OtaInstallListener", "onInstallSuccessNeedReboot")
        observer.onInstallSuccessNeedReboot()
    }

    override fun onInstallSuccess() {
        Logger.d("OtaManager-OtaInstallListener", "onInstallSuccess")
        observer.onInstallCheckSuccess()
    }

    override fun onInstallFailure() {
        Logger.d("OtaManager-OtaInstallListener", "onInstallFailue")
        observer.onInstallCheckFail()
    }

    /**
     * Unlike onInstallFailure, this path carries an error code, which reaches the observer
     * unchanged.
     */
    override fun onFailure(code: Int) {
        Logger.d("OtaManager-OtaInstallListener", "onFailure: $code")
        observer.onInstallFailure(code)
    }
}

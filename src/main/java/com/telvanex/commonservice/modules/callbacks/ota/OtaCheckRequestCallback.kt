/*
 * Receives the OTA library's update-check callbacks and logs every stage, but passes on only the
 * outcome. A found update package goes to the observer's onCheckSuccess and an error code goes to
 * onCheckFail; start, cancel and loading stop at the log.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import com.quatelix.ota.callback.RsCheckRequestCallback
import com.quatelix.ota.main.RsFwUpdatePackage
import com.telvanex.commonservice.utils.Logger

class OtaCheckRequestCallback(private val observer: OtaStatusObserver) :
    RsCheckRequestCallback() {

    override fun onStart() {
        Logger.d("OtaManager-OtaCheckRequestCallback", "onStart")
    }

    override fun onCancelled() {
        Logger.d("OtaManager-OtaCheckRequestCallback", "onCancelled")
    }

    override fun onLoading() {
        Logger.d("OtaManager-OtaCheckRequestCallback", "onLoading")
    }

    override fun onSuccess(updatePackage: RsFwUpdatePackage) {
        Logger.d("OtaManager-OtaCheckRequestCallback", "onSuccess: $updatePackage")
        observer.onCheckSuccess(updatePackage)
    }

    override fun onFailure(error: Int) {
        Logger.d("OtaManager-OtaCheckRequestCallback", "onFailure: $error")
        // The library's error code is passed through as received, with no mapping.
        observer.onCheckFail(error)
    }
}

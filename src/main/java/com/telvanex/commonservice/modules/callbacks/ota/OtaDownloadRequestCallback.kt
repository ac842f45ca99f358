/*
 * Receives the OTA library's download callbacks and logs each one. Pause, resume, success and
 * failure go to the matching observer methods, and progress is turned into a percentage first;
 * start and cancel stop at the log.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import com.quatelix.ota.callback.RsDownloadRequestCallback
import com.telvanex.commonservice.utils.Logger

class OtaDownloadRequestCallback(private val observer: OtaStatusObserver) :
    RsDownloadRequestCallback() {

    override fun onStart() {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onStart")
    }

    override fun onCancelled() {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onCancelled")
    }

    override fun onLoading(total: Long, current: Long) {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onLoading: $current/$total")
        // Multiplying before dividing keeps the integer result useful: 30 of 120 bytes gives 3000
        // / 120 = 25, where 30 / 120 * 100 would give 0.
        val progress = (100 * current) / total
        observer.downloadProgress(progress)
    }

    override fun onPause() {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onPause")
        observer.onDownloadPause()
    }

    override fun onResume() {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onResume")
        observer.onDownloadResume()
    }

    override fun onSuccess() {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onSuccess")
        observer.onDownloadSuccess()
    }

    override fun onFailure(error: Int) {
        Logger.d("OtaManager-OtaDownloadRequestCallback", "onFailure:$error")
        observer.onDownloadFail(error)
    }
}

/*
 * Collects the events that the OTA check, download and install callbacks forward. Download
 * progress arrives as a Long percentage and install progress as an Int.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import com.quatelix.ota.main.RsFwUpdatePackage

interface OtaStatusObserver {

    fun onCheckSuccess(rsFwUpdatePackage: RsFwUpdatePackage)

    fun onCheckFail(code: Int)

    fun onDownloadPause()

    fun onDownloadResume()

    fun downloadProgress(progress: Long)

    fun onDownloadSuccess()

    fun onDownloadFail(code: Int)

    fun onInstallSuccessNeedReboot()

    fun onInstallCheckSuccess()

    fun onInstallCheckFail()

    fun onInstallFailure(code: Int)

    fun installProgress(progress: Int)
}

package com.telvanex.commonservice.modules

import com.telvanex.commonservice.modules.callbacks.ProgressListener

/**
 * Progress listener for photo downloads that ignores every progress update.
 */
class DownloadPhotoProgressListener : ProgressListener() {

    override fun onProgress(progress: Int) {
    }
}

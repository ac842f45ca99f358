/*
 * Hands each downloaded ringtone file to Android's media scanner. SingleMediaScanner connects in
 * its constructor, scans its one file once connected, and disconnects when that scan completes.
 */
package com.telvanex.commonservice.modules.goplay

import android.media.MediaScannerConnection
import android.net.Uri

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.database.GoplayContentDbEntity

import java.io.File

object RingtoneManager : BaseContentManager {

    private const val TAG = "RingtoneManager"

    /**
     * onDownload keeps no reference to the instance; the connection holds it as its client until
     * the callbacks have run.
     */
    private class SingleMediaScanner(f: File) :
        MediaScannerConnection.MediaScannerConnectionClient {
        private val mMs: MediaScannerConnection
        private val mFile: File
        override fun onMediaScannerConnected() {
            mMs.scanFile(mFile.absolutePath, null)
        }

        override fun onScanCompleted(path: String?, uri: Uri?) {
            mMs.disconnect()
        }

        /**
         * mFile is assigned before connect(), so onMediaScannerConnected can scan it.
         */
        init {
            mFile = f
            mMs = MediaScannerConnection(BaseApplication.globalContext, this)
            mMs.connect()
        }
    }


    override fun onDownload(entity: GoplayContentDbEntity, file: File) {
        SingleMediaScanner(file)
    }


}

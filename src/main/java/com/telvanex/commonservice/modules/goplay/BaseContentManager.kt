/*
 * Handles a content row that needs downloading: it checks free storage, marks the row DOWNLOADING
 * and fetches the file into a folder chosen by content type. It then stores DOWNLOADED or
 * DOWNLOAD_FAILED with a reason and reports the outcome to the server. Implementers supply
 * onDownload, which receives the finished file. Status and reason live in the row as enum ordinals
 * in string form, while reports send enum names. A watchdog coroutine runs beside the download and
 * fails the row if progress stalls.
 */
package com.telvanex.commonservice.modules.goplay

import android.os.Environment
import android.os.StatFs
import com.telvanex.commonservice.model.REASON
import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.model.http.content.ReportContentDownloadStatusReq
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

interface BaseContentManager {

    companion object {
        private const val TAG = "BaseContentManager"
    }

    /**
     * The row's status column holds ordinal.toString() of these values, so NEED_DOWNLOAD is stored
     * as "1". Reordering or inserting entries changes how stored rows are read.
     */
    enum class STATUS {
        NEW, NEED_DOWNLOAD, DOWNLOADING, DOWNLOAD_FAILED, DOWNLOADED, AGREED
    }

    fun onDownload(entity: GoplayContentDbEntity, file: File)

    /**
     * Returns at once; the request runs in a GlobalScope coroutine.
     */
    fun reportDownloadStatus(cid: String, status: String) {
        GlobalScope.launch {
            val statusInfo = ReportContentDownloadStatusReq(cid, status)
            XPHttpServiceExecutor.execute(
                null,
                statusInfo,
                FlowableFactory.getFlowable("/v2/content/download/result", statusInfo, null)
            )
        }
    }

    /**
     * Only rows in NEED_DOWNLOAD start a download; this call leaves any other status, including
     * DOWNLOAD_FAILED, untouched.
     */
    fun resolveContentDBUpdate(entity: GoplayContentDbEntity) {
        if (entity.status == STATUS.NEED_DOWNLOAD.ordinal.toString()) {
            downloadContent(entity)
        }
    }

    private fun downloadContent(entity: GoplayContentDbEntity) {
        Logger.d(TAG, "begin download content")
        val availableSize =
            StatFs(Environment.getExternalStorageDirectory().path).availableBytes
        // Needs more than 30 * 1024 * 1024 = 31,457,280 free bytes on external storage. At or
        // below that, the row fails with LOW_MEMORY and no download or watchdog starts.
        if (availableSize <= 30 * 1024 * 1024) {
            entity.status = STATUS.DOWNLOAD_FAILED.ordinal.toString()
            entity.reason = REASON.LOW_MEMORY.ordinal.toString()
            DatabaseManager.updateContent(entity)
            reportDownloadStatus(entity.cid!!, REASON.LOW_MEMORY.name)
            return
        }
        // Started before the download and restarted on each progress. After 10 seconds without
        // progress it marks the row failed with NO_NETWORK and reports it, unless cancelled first.
        val timeoutBlock: suspend CoroutineScope.() -> Unit = {
            Logger.d(TAG, "begin timeout")
            delay(10 * 1000)
            Logger.w(TAG, "timeout!!!")
            entity.status = STATUS.DOWNLOAD_FAILED.ordinal.toString()
            entity.reason = REASON.NO_NETWORK.ordinal.toString()
            DatabaseManager.updateContent(entity)
            reportDownloadStatus(entity.cid!!, REASON.NO_NETWORK.name)
        }
        // This is a var because each progress event replaces the job with a fresh one. The
        // listener and the final cancel always read the current job.
        var timeout = GlobalScope.launch(block = timeoutBlock)
        GlobalScope.launch {
            entity.status = STATUS.DOWNLOADING.ordinal.toString()
            DatabaseManager.updateContent(entity)
            // Content types other than ringtone or watchface end the coroutine here, after the row
            // was already stored as DOWNLOADING. The timeout job keeps running and later marks the
            // row failed.
            val fileName = when(entity.contentType) {
                GoplayContentManager.CONTENT_TYPE_RINGTONE -> "${entity.title}.ogg"
                GoplayContentManager.CONTENT_TYPE_WATCHFACE -> "${entity.title}.zip"
                else -> return@launch
            }
            val path = when(entity.contentType) {
                GoplayContentManager.CONTENT_TYPE_RINGTONE -> FileUtil.RINGTONE_PATH
                GoplayContentManager.CONTENT_TYPE_WATCHFACE -> FileUtil.watchfacePath
                else -> return@launch
            }
            Logger.w(TAG, "try download: $fileName")
            // Canonical paths resolve any ".." or links in the title, so a title such as "../x"
            // yields a target outside baseDir and the download is refused.
            val baseDir = File(path).canonicalPath
            val targetPath = File(path, fileName).canonicalPath
            val fileResult = if (targetPath.startsWith(baseDir + File.separator)) {
                FileDownloader
                    .execute(entity.url!!, fileName, path, object : ProgressListener() {
                        override fun onProgress(progress: Int) {
                            // The 10-second window restarts only while the current job is still
                            // waiting. Once it has fired, later progress does not revive it.
                            if (timeout.isActive) { timeout.cancel(); timeout = GlobalScope.launch(block = timeoutBlock) }
                        }
                    })
            } else {
                Logger.w(TAG, "file name leaves download folder: $fileName")
                null
            }
            // The timeout watches the download alone: it is cancelled once the download has
            // ended, before onDownload, so a slow onDownload cannot mark the row failed.
            if (!timeout.isCancelled && !timeout.isCompleted) {
                timeout.cancel()
            }
            // On success, onDownload runs before the row becomes DOWNLOADED and is reported.
            fileResult?.let {
                Logger.w(TAG, "downloaded: ${fileResult.absolutePath}")
                onDownload(entity, fileResult)
                entity.status = STATUS.DOWNLOADED.ordinal.toString()
                DatabaseManager.updateContent(entity)
                reportDownloadStatus(entity.cid!!, REASON.SUCCESS.name)
            } ?: kotlin.run {
                Logger.w(TAG, "download error")
                entity.status = STATUS.DOWNLOAD_FAILED.ordinal.toString()
                entity.reason = REASON.NO_NETWORK.ordinal.toString()
                DatabaseManager.updateContent(entity)
                reportDownloadStatus(entity.cid!!, REASON.NO_NETWORK.name)
            }
        }
    }
}

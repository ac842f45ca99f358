/*
 * Downloads the voice file of one chat message and records the outcome in its filePath, saving
 * each change through DatabaseManager. The file path moves from "1" to either the absolute file
 * path or "0". The timeout job passed in by the caller is cancelled once either outcome is saved,
 * unless it has already finished or been cancelled.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.utils.FileUtil

import kotlinx.coroutines.Job

import okhttp3.HttpUrl.Companion.toHttpUrl

internal class DownloadVoiceAction(private val entity: ChatDbEntity, private val timeout: Job) {
    suspend fun run() {
        // "1" marks the voice file as downloading
        if (entity._id != null) {
            entity.filePath = "1"
            DatabaseManager.updateChatMsg(entity)
        }
        // The file name is the last encoded path segment of fileUrl, so .../voice/abc.amr gives
        // abc.amr. A null or invalid URL throws here.
        val result = FileDownloader.execute(
            entity.fileUrl!!,
            entity.fileUrl!!.toHttpUrl().encodedPathSegments.last(),
            FileUtil.voicePath,
            DownloadVoiceProgressListener()
        )
        // A null result is treated as a failed download.
        if (result != null) {
            entity.filePath = result.absolutePath
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) timeout.cancel()
        } else {
            // "0" marks the download as failed
            entity.filePath = "0"
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) timeout.cancel()
        }
    }
}

/*
 * Downloads a chat photo into FileUtil.photoPath and tracks its state in the entity's filePath,
 * saving each change with DatabaseManager.updateChatMsg. filePath holds "1" while the download
 * runs, then the absolute file path on success or "0" on failure. downloadPhoto cancels the
 * timeout Job it is given once the download ends, so the delayed "0" from downloadPhotoTimeout is
 * written only if that Job is still running after 30 seconds.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.utils.FileUtil

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import okhttp3.HttpUrl.Companion.toHttpUrl

internal suspend fun downloadPhoto(entity: ChatDbEntity, timeout: Job) {
    // "1" marks the download as in progress
    entity.filePath = "1"
    DatabaseManager.updateChatMsg(entity)

    val fileUrl = entity.fileUrl!!
    val fileName = entity.fileUrl!!.toHttpUrl().encodedPathSegments.last()
    val fileFolder = FileUtil.photoPath
    val progressListener = DownloadPhotoProgressListener()
    val file = FileDownloader.execute(fileUrl, fileName, fileFolder, progressListener)

    if (file != null) {
        entity.filePath = file.absolutePath
        DatabaseManager.updateChatMsg(entity)
        if (!timeout.isCancelled && !timeout.isCompleted) {
            timeout.cancel()
        }

    } else {
        // "0" marks the download as failed
        entity.filePath = "0"
        DatabaseManager.updateChatMsg(entity)
        if (!timeout.isCancelled && !timeout.isCompleted) {
            timeout.cancel()
        }
    }
}

// Marks the download as failed unless cancelled within 30 seconds
internal suspend fun downloadPhotoTimeout(entity: ChatDbEntity) {
    val timeinMills = 30000L
    delay(timeinMills)

    entity.filePath = "0"
    DatabaseManager.updateChatMsg(entity)
}

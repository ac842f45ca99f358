/*
 * Downloads the two media files of a video message into FileUtil.videoPath.
 * downloadVideoByFilePath fetches fileUrl and stores the result in filePath, and
 * downloadVideoByVideoPath fetches videoUrl and stores it in videoPath. Each one acts only when
 * its path field already holds the in-progress marker "1". It then writes the absolute path or
 * "0", saves the entity and cancels the timeout Job. downloadVideoTimeout waits 30 seconds and
 * then marks both fields failed.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.utils.FileUtil

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import okhttp3.HttpUrl.Companion.toHttpUrl

internal suspend fun downloadVideoByFilePath(entity: ChatDbEntity, timeout: Job) {
    // filePath must be non-null, and any value other than "1" returns at once, leaving the timeout
    // Job running.
    if (entity.filePath!! == "1") {
        val fileUrl = entity.fileUrl!!
        val fileName = entity.fileUrl!!.toHttpUrl().encodedPathSegments.last()
        val fileFolder = FileUtil.videoPath
        val progressListener = DownloadVideoFileProgressListener()
        val file = FileDownloader.execute(fileUrl, fileName, fileFolder, progressListener)

        if (file != null) {
            entity.filePath = file.absolutePath
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) {
                timeout.cancel()
            }

        } else {
            entity.filePath = "0"
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) {
                timeout.cancel()
            }
        }
    }
}

internal suspend fun downloadVideoByVideoPath(entity: ChatDbEntity, timeout: Job) {
    // The same guard applies to videoPath, and videoUrl is read only after it passes.
    if (entity.videoPath!! == "1") {
        val fileUrl = entity.videoUrl!!
        val fileName = entity.videoUrl!!.toHttpUrl().encodedPathSegments.last()
        val fileFolder = FileUtil.videoPath
        val progressListener = DownloadVideoPathProgressListener()
        val file = FileDownloader.execute(fileUrl, fileName, fileFolder, progressListener)

        if (file != null) {
            entity.videoPath = file.absolutePath
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) {
                timeout.cancel()
            }

        } else {
            entity.videoPath = "0"
            DatabaseManager.updateChatMsg(entity)
            if (!timeout.isCancelled && !timeout.isCompleted) {
                timeout.cancel()
            }
        }
    }
}

// Marks both downloads as failed unless cancelled within 30 seconds
internal suspend fun downloadVideoTimeout(entity: ChatDbEntity) {
    val timeinMills = 30000L
    delay(timeinMills)

    // Both fields become "0", even if one download already stored its path, whenever this Job is
    // not cancelled first.
    entity.filePath = "0"
    entity.videoPath = "0"
    DatabaseManager.updateChatMsg(entity)
}

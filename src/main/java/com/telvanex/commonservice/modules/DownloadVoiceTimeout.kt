package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.database.DatabaseManager

import kotlinx.coroutines.delay

internal class DownloadVoiceTimeout(private val entity: ChatDbEntity) {
    suspend fun run() {
        // delay is cancellable, so cancelling this job within 30000 ms (30 s) skips the failure
        // mark below.
        delay(30000)
        // mark the download as failed once the timeout elapses
        entity.filePath = "0"
        DatabaseManager.updateChatMsg(entity)
    }
}

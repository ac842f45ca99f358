package com.telvanex.commonservice.modules.service

import android.content.Intent

import androidx.core.app.JobIntentService
import com.google.gson.Gson

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.ChatMsgManager

private const val ACTION_START = "com.telvanex.commonservice.modules.service.action.START"

class MusicDownloadService : JobIntentService() {

    companion object {
        fun startWork(entity: ChatDbEntity) {
            val intent = Intent(BaseApplication.globalContext, MusicDownloadService::class.java).apply {
                action = ACTION_START
                // Each queued job carries its own entity as JSON, so jobs queued together each
                // download theirs.
                putExtra("entity", Gson().toJson(entity))
            }
            // JobIntentService expects one fixed job ID per service class, so every enqueue here
            // uses 10.
            JobIntentService.enqueueWork(BaseApplication.globalContext, MusicDownloadService::class.java, 10, intent)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleWork(intent: Intent) {
        // Downloads the entity that startWork put in this job's intent.
        ChatMsgManager.downloadMP3(Gson().fromJson(intent.getStringExtra("entity"), ChatDbEntity::class.java))
    }
}

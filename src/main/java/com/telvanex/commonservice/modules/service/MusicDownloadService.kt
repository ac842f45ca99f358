package com.telvanex.commonservice.modules.service

import android.content.Intent

import androidx.core.app.JobIntentService

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.database.ChatDbDbEntity
import com.telvanex.commonservice.modules.ChatMsgManager

private const val ACTION_START = "com.telvanex.commonservice.modules.service.action.START"

class MusicDownloadService : JobIntentService() {

    companion object {
        // Entity handed over to the queued job; the work itself only reads this shared field.
        private lateinit var mEntity: ChatDbDbEntity

        fun startWork(entity: ChatDbDbEntity) {
            mEntity = entity
            val intent = Intent(BaseApplication.globalContext, MusicDownloadService::class.java).apply {
                action = ACTION_START
            }
            // JobIntentService expects one fixed job ID per service class, so every enqueue here
            // uses 10.
            JobIntentService.enqueueWork(BaseApplication.globalContext, MusicDownloadService::class.java, 10, intent)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleWork(intent: Intent) {
        // Downloads the entity last stored by startWork, not one read from the intent; reading it
        // before any startWork call throws UninitializedPropertyAccessException.
        ChatMsgManager.downloadMP3(mEntity)
    }
}

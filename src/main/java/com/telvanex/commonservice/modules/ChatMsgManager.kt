/*
 * Pushes chat-message work off the caller's thread: most entry points launch a GlobalScope
 * coroutine that runs a helper with the given message or entity and return at once, so callers get
 * no result and no ordering between calls. Media downloads are routed by a numeric type. Photo,
 * voice and video downloads each start a timeout coroutine first and hand its Job to the download
 * coroutine. Music downloads run in their own IO scope, where a watchdog coroutine is restarted as
 * progress is made. The outcome is written to the music table and shown through notifications,
 * with the path string "0" marking a failure.
 */
package com.telvanex.commonservice.modules

import android.content.Intent
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.MusicDownloadStatus
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.database.MusicDbEntity
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.model.mqtt.PushData
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.NetworkUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ChatMsgManager {

    const val TAG = "ChatMsgManager"

    fun updateMsg(pushMsg: BaseMessage<*>) {
        // The full package qualifier makes this call the package-level updateMsg function rather
        // than this member, which would otherwise call itself.
        GlobalScope.launch { com.telvanex.commonservice.modules.updateMsg(pushMsg) }
    }

    fun getMsgState(pushMsg: BaseMessage<*>) {
        GlobalScope.launch { MsgStateRefresh(pushMsg).run() }
    }

    fun refreshMsgList(userId: String, msgId: String?, offset: Int, limit: Int) {
        GlobalScope.launch {
            MsgListRefresh(userId, offset, limit, msgId).run()
        }
    }

    /**
     * The queries run on the caller's thread. One refresh is then launched per contact that
     * already has a stored message, starting at that message's id with offset 0 and limit 10. For
     * example, three contacts with one empty chat yield two refreshes. A null userId throws at the
     * !! operators.
     */
    fun refreshMsgListBySelf() {
        val contacts = DatabaseManager.queryContact()
        for (contact in contacts) {
            val lastMsg = DatabaseManager.queryLastChatMsg(contact.userId!!) ?: continue
            refreshMsgList(contact.userId!!, lastMsg.msgId, 0, 10)
        }
    }

    fun resolveChatMsgUpdate(entity: ChatDbEntity) {
        GlobalScope.launch {
            ChatMsgUpdateResolver(entity).run()
        }
    }

    /**
     * Deletes synchronously, one call per id. Null data or msgIds throws through the !! operators,
     * and an empty list deletes nothing.
     */
    fun deleteMsgFromPush(pushMsg: BaseMessage<*>) {
        val pushData: PushData<*> = pushMsg.data!!
        for (msgId in pushData.msgIds!!) {
            DatabaseManager.deleteChatMsgByPush(msgId)
        }
    }

    internal fun sendChatMsg(entity: ChatDbEntity) {
        GlobalScope.launch {
            sendChatMsgBlock(entity)
        }
    }

    internal fun download(type: Int, entity: ChatDbEntity) {
        // Any type outside 102 to 105 falls into the empty else branch and is ignored.
        when (type) {
            102 -> downloadPhoto(entity)
            103 -> downloadVoice(entity)
            104 -> downloadMP3(entity)
            105 -> downloadVideo(entity)
            else -> {
            }
        }
    }

    /**
     * Builds a new music entry carrying only the chat message's URL and name, then passes it to
     * the MusicDbEntity overload.
     */
    fun downloadMP3(chatEntity: ChatDbEntity) {
        val musicDbEntity = MusicDbEntity()
        musicDbEntity.url = chatEntity.fileUrl
        musicDbEntity.name = chatEntity.fileName
        downloadMP3(musicDbEntity)
    }

    fun downloadMP3(musicDbEntity: MusicDbEntity) {
        NotificationManager.cancelNewMusicNotification()
        // The downloading notification at 0 is shown before the network check, so it also appears
        // when Wi-Fi is unavailable.
        NotificationManager.showMusicDownloadingNotification(0)
        // Progress value at which the watchdog was last restarted; it only rises, and only to
        // multiples of 10.
        var lastProgress = 0

        if (isWifiAvailable()) {
            val scope = CoroutineScope(Dispatchers.IO + CoroutineName("DownloadMusic"))
            // Declared before the watchdog block so the block can cancel it, but assigned only
            // after the first watchdog has been launched.
            var downloadJob: Job? = null
            // Gives up on the download after 10 seconds without progress
            val timeoutBlock: suspend CoroutineScope.() -> Unit = {
                Logger.d("downloadMP3", "begin timeout with scope: $coroutineContext")
                delay(10000L)
                downloadJob?.apply {
                    if (!isCancelled && !isCompleted) cancel()
                }
                NotificationManager.cancelNewMusicNotification()
                NotificationManager.cancelMusicDownloadingNotification()
                NotificationManager.showMusicNotification(null, MusicDownloadStatus.Failed, BaseApplication.globalContext.getString(R.string.downloading_notify))
                for (music in DatabaseManager.queryMusic()) {
                    // The entry is deleted only when a stored row has the same musicId, so a
                    // timeout before any insert leaves the table unchanged.
                    if (music.musicId == musicDbEntity.musicId) {
                        DatabaseManager.deleteMusic(musicDbEntity)
                    }
                }
                Logger.w("downloadMP3", "timeout!!! cancel scope")
                cancel()
            }
            // This is a var because the progress listener replaces it with a fresh watchdog each
            // time it restarts the countdown.
            var timeout = scope.launch(block = timeoutBlock)

            downloadJob = scope.launch {
                val task = async {
                    val file = FileDownloader.execute(musicDbEntity.url!!, musicFileName(musicDbEntity), FileUtil.musicPath,
                        object : ProgressListener() {
                            override fun onProgress(progress: Int) {
                                NotificationManager.cancelNewMusicNotification()
                                NotificationManager.cancelMusicDownloadingNotification()
                                NotificationManager.showMusicDownloadingNotification(progress)
                                // Restarts the 10-second countdown only at a new multiple of 10
                                // while the current watchdog is still live. For example, with
                                // lastProgress 20, progress 25 only updates the notification, 30
                                // restarts the watchdog and sets lastProgress to 30, and a
                                // repeated 30 does nothing.
                                if ((progress > lastProgress) && progress % 10 == 0 && !timeout.isCancelled && !timeout.isCompleted) {
                                    timeout.cancel()
                                    timeout = scope.launch(block = timeoutBlock)
                                    lastProgress = progress
                                }
                            }
                        }
                    )
                    // A null result from FileDownloader becomes the "0" path marker rather than an
                    // exception, so the code after await handles both outcomes the same way.
                    return@async if (file != null) {
                        // file is download
                        Logger.d("downloadMP3", "downloaded, path: ${file.absolutePath}")
                        musicDbEntity.path = file.absolutePath
                        musicDbEntity
                    } else {
                        // download failed
                        Logger.d("downloadMP3", "file is null, download failed")
                        musicDbEntity.path = "0"
                        musicDbEntity
                    }
                }
                val result = task.await()
                // Stops the watchdog so it cannot report a failure after the result has been
                // handled.
                if (!timeout.isCancelled && !timeout.isCompleted) {
                    timeout.cancel()
                }
                // The entry is inserted even on failure; the else branch then removes it again
                // with deleteMusic.
                DatabaseManager.insertMusic(result)
                NotificationManager.cancelNewMusicNotification()
                NotificationManager.cancelMusicDownloadingNotification()
                // Both "0" and "1" count as failure; any other path is treated as a downloaded
                // file.
                if (result.path != "0" && result.path != "1") {
                    NotificationManager.cancelNewMusicNotification()
                    NotificationManager.cancelMusicDownloadingNotification()
                    NotificationManager.showMusicNotification(
                        null,
                        MusicDownloadStatus.DONE,
                        BaseApplication.globalContext.getString(R.string.downloading_notify)
                    )
                } else {
                    NotificationManager.showMusicNotification(
                        null,
                        MusicDownloadStatus.Failed,
                        BaseApplication.globalContext.getString(R.string.downloading_notify)
                    )
                    DatabaseManager.deleteMusic(musicDbEntity)
                }
                cancel()
            }
        } else {
            // Without Wi-Fi nothing is fetched: the entry is saved with the failure marker and
            // EmptyActivity is opened with TYPE_CHECK_WIFI.
            musicDbEntity.path = "0"
            DatabaseManager.insertMusic(musicDbEntity)
            val intent = Intent(BaseApplication.globalContext, EmptyActivity::class.java)
            intent.putExtra("type", EmptyActivity.TYPE_CHECK_WIFI)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            BaseApplication.globalContext.startActivity(intent)
        }
    }

    private fun isWifiAvailable(): Boolean {
        // Only Wi-Fi counts, so any other network type sends downloadMP3 down its no-download
        // branch.
        return NetworkUtil.getNetworkType() === NetworkType.NETWORK_WIFI
    }

    private fun musicFileName(musicDbEntity: MusicDbEntity): String {
        // Reduces the name to its last path component, so "a/b.mp3" becomes "b.mp3". A null,
        // empty, "." or ".." name falls back to the last encoded segment of the URL path, so a
        // path ending in /files/song.mp3 gives "song.mp3". toHttpUrl throws on a malformed URL.
        val name = musicDbEntity.name?.let { File(it).name }
            ?.takeUnless { it.isEmpty() || it == "." || it == ".." }
        return name ?: musicDbEntity.url!!.toHttpUrl().encodedPathSegments.last()
    }

    private fun downloadPhoto(entity: ChatDbEntity) {
        // The timeout coroutine is launched first so its Job can be passed to the download
        // coroutine; the two then run concurrently.
        val timeout = GlobalScope.launch {
            downloadPhotoTimeout(entity)
        }
        GlobalScope.launch {
            downloadPhoto(entity, timeout)
        }
    }

    private fun downloadVoice(entity: ChatDbEntity) {
        val timeout = GlobalScope.launch {
            DownloadVoiceTimeout(entity).run()
        }
        GlobalScope.launch {
            DownloadVoiceAction(entity, timeout).run()
        }
    }

    private fun downloadVideo(entity: ChatDbEntity) {
        val timeout = GlobalScope.launch {
            downloadVideoTimeout(entity)
        }
        // Both paths are set to the "1" marker and saved before either download starts. The two
        // download coroutines then share a single timeout Job.
        entity.videoPath = "1"
        entity.filePath = "1"
        DatabaseManager.updateChatMsg(entity)
        GlobalScope.launch {
            downloadVideoByFilePath(entity, timeout)
        }
        GlobalScope.launch {
            downloadVideoByVideoPath(entity, timeout)
        }
    }
}

/*
 * Fetches a pushed chat message from the server, then either raises a music notification or stores
 * the message, bumps the sender's unread count, notifies and starts its download. A partial wake
 * lock is taken first and released on each normal return path, so the device stays awake through
 * the database queries and the network call. Messages whose id is already stored are dropped
 * before any request is made. The suspend call to the HTTP executor is the step that waits on the
 * network, and contact and message tables are read and written through DatabaseManager.
 */
package com.telvanex.commonservice.modules

import android.content.Context
import android.os.PowerManager

import com.google.gson.Gson
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.MusicDownloadStatus
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.chat.MsgRepo
import com.telvanex.commonservice.model.http.chat.MsgReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

private const val TAG = "ChatMsgManager"

internal suspend fun updateMsg(pushMsg: BaseMessage<*>) {
    Logger.d(TAG, "updateMsg")
    val powerManager =
        BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wl = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "$TAG:updateMsg"
    )
    // The 10000 ms timeout lets the system drop the lock by itself if the release below is never
    // reached.
    wl.acquire(10000)

    Logger.d(TAG, "updateMsg wl.acquire")
    // Duplicate pushes for the same id stop here, and the lock must be released before returning
    // because the release at the end is skipped.
    if (DatabaseManager.queryChatMsgByMsgId(pushMsg.data!!.msgId!!) != null) {
        Logger.w(TAG, "msgId already exist, donot download again!!!")
        if (wl.isHeld) {
            wl.release()
        }
        return
    }

    val pushId = pushMsg.data!!.xpPushId
    val msgId = pushMsg.data!!.msgId!!
    val request = MsgReq(msgId)
    val flowable = FlowableFactory.getFlowable("/v2/chat/msg", request, pushId)

    val resp: BaseResponse<*> = XPHttpServiceExecutor.execute(pushId, request, flowable)

    // Any other ckError value falls through to the release below without storing or notifying
    // anything.
    if (resp.ckError == "S000001") {
        resp as MsgRepo
        Logger.d(TAG, "updateMsg CkError.SUCCESS")
        val chatDbEntity = ChatDbEntity().from(resp.data)

        // Type 104 is only announced, with the whole entity serialized to JSON for the
        // notification, and is neither written to the database nor counted as unread here.
        if (resp.data.type!!.toInt() == 104) {
            //music
            val uid = chatDbEntity.senderUserId
            var name: String? = null
            val contactList = DatabaseManager.queryContact()
            for (i in contactList) {
                if (i.userId == uid) {
                    name = i.name
                    break
                }
            }
            var msg = ""
            // When no contact matches the sender, the notification text stays empty.
            if (name != null) {
                msg = String.format(
                    BaseApplication.globalContext.getString(R.string.music_new),
                    name
                )
            }
            NotificationManager.showMusicNotification(
                Gson().toJson(chatDbEntity),
                MusicDownloadStatus.NEW,
                msg
            )
        } else {
            chatDbEntity.filePath = "1"
            if (resp.data.type!!.toInt() == 105) {
                //video
                chatDbEntity.videoPath = "1"
            }
            // The lookup is repeated because the check at the start ran before the network call,
            // and updating under the existing _id avoids a second row for one msgId.
            val msg = DatabaseManager.queryChatMsgByMsgId(chatDbEntity.msgId!!)
            if (msg != null) {
                chatDbEntity._id = msg._id
                DatabaseManager.updateChatMsg(chatDbEntity)
            } else {
                chatDbEntity._id = DatabaseManager.insertChatMsg(chatDbEntity)
                Logger.d(TAG, "updateMsg insertChatMsg")
            }

            Logger.d(TAG, "updateMsg before queryContact")
            // Pushes run in parallel: each count is read and written back under one lock, so
            // messages arriving together are all counted.
            synchronized(DatabaseManager) {
            val contactList = DatabaseManager.queryContact()
            Logger.d(TAG, "updateMsg after queryContact")
            for (i in contactList) {
                if (i.userId == chatDbEntity.senderUserId) {
                    // unRead is kept as text, so "3" is parsed, incremented and stored back as
                    // "4".
                    i.unRead = (i.unRead.toInt() + 1).toString()
                    DatabaseManager.updateContact(i)
                }
            }
            }
            Logger.d(TAG, "updateMsg before showChatNotification")
            NotificationManager.showChatNotification(chatDbEntity)
            Logger.d(TAG, "updateMsg after showChatNotification")

            // The download starts only after the row has its _id, and gets the numeric type along
            // with the stored entity.
            ChatMsgManager.download(resp.data.type!!.toInt(), chatDbEntity)

        }
    }
    if (wl.isHeld) {
        wl.release()
    }
    Logger.d(TAG, "updateMsg after wl.release")
}

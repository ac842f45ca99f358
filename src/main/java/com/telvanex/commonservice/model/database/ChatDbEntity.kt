/*
 * Turns chat messages from the HTTP layer into a record for local storage. The data class keeps
 * Gson-serialized columns. The from method copies fields from a BaseMsgInfo onto this same
 * instance. It then fills the sender or receiver ID from the current watch user, depending on the
 * message subtype.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.chat.BaseMsgInfo
import com.telvanex.commonservice.model.http.chat.MsgInfo
import com.telvanex.commonservice.model.http.chat.MsgListInfo
import com.telvanex.commonservice.modules.WatchStateChangeImpl

/**
 * 描述: 聊天消息记录
 */
data class ChatDbEntity(
    @SerializedName("_id")
    var _id: Long? = null,
    @SerializedName("msgId")
    var msgId: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("text")
    var text: String? = null,
    @SerializedName("emojiId")
    var emojiId: String? = null,
    @SerializedName("fileUrl")
    var fileUrl: String? = null,
    @SerializedName("fileName")
    var fileName: String? = null,
    @SerializedName("filePath")
    var filePath: String? = null,
    @SerializedName("dur")
    var dur: String? = null,
    @SerializedName("videoUrl")
    var videoUrl: String? = null,
    @SerializedName("videoPath")
    var videoPath: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("localState")
    var localState: String = "0",
    @SerializedName("senderUserId")
    var senderUserId: String? = null,
    @SerializedName("receiverId")
    var receiverId: String? = null,
    @SerializedName("create")
    var create: String? = null,
    @SerializedName("update")
    var update: String? = null,
    @SerializedName("fid")
    var fid: String? = null
) : BaseDbEntity() {

    /**
     * This changes the current instance in place. Fields it never sets (_id, fileName, filePath,
     * videoPath, localState, fid) keep whatever values they had before.
     */
    fun from(info: BaseMsgInfo<*>): ChatDbEntity {
        msgId = info.msgId
        type = info.type
        text = info.text
        emojiId = info.emojiId
        // type 为 105 时保存封面地址
        fileUrl = if (info.type == "105") {
            info.coverUrl
        } else {
            // Every other type, including a null type, copies fileUrl unchanged.
            info.fileUrl
        }
        dur = info.dur
        videoUrl = info.videoUrl
        state = info.state
        create = info.create
        update = info.update
        // A MsgInfo is stored as received, so the local watch user is recorded as its receiver.
        if (info is MsgInfo) {
            // 发送人ID
            senderUserId = info.senderUserId
            // 接收人ID
            receiverId = WatchStateChangeImpl.watchBaseInfo.userId
        } else if (info is MsgListInfo) {
            // For a MsgListInfo, only outgoing entries get a sender. Incoming entries leave both
            // IDs as they were.
            if (!info.incomming) {
                // 发送人ID
                senderUserId = WatchStateChangeImpl.watchBaseInfo.userId
            }
        }
        // Returning this allows chaining, such as ChatDbEntity().from(info).
        return this
    }
}

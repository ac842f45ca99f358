package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName

/**
 * Fields shared by a single message and a message list entry; all are kept as text.
 */
open class BaseMsgInfo<T>(
    @SerializedName("msgId")
    var msgId: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("text")
    var text: String? = null,
    @SerializedName("emojiId")
    var emojiId: String? = null,
    @SerializedName("coverUrl")
    var coverUrl: String? = null,
    @SerializedName("fileUrl")
    var fileUrl: String? = null,
    @SerializedName("dur")
    var dur: String? = null,
    @SerializedName("videoUrl")
    var videoUrl: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("create")
    var create: String? = null,
    @SerializedName("update")
    var update: String? = null
)

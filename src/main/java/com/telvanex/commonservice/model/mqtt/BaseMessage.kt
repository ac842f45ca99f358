/*
 * Gson-mapped push message envelope pairing a typed PushData payload with a notification, a badge
 * count and a background flag.
 */
package com.telvanex.commonservice.model.mqtt

import com.google.gson.annotations.SerializedName

open class BaseMessage<T> (
    @SerializedName(value = "data")
    var data: PushData<T>? = null,

    @SerializedName(value = "background")
    var background: Boolean = false,

    @SerializedName(value = "badge")
    var badge: Int? = null,

    @SerializedName(value = "notification")
    var notification: PushNotification? = null
)

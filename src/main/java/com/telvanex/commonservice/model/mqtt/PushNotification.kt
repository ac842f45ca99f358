/*
 * Gson-mapped visible notification content of a push: title, body, image URL and sound, each
 * optional and null by default.
 */
package com.telvanex.commonservice.model.mqtt

import com.google.gson.annotations.SerializedName

data class PushNotification(
    @SerializedName(value = "title")
    var title: String? = null,

    @SerializedName(value = "body")
    var body: String? = null,

    @SerializedName(value = "imageUrl")
    var imageUrl: String? = null,

    @SerializedName(value = "sound")
    var sound: String? = null
)

/*
 * Mutable holder of one notification's values; icon has no default, so every construction must
 * supply it.
 */
package com.telvanex.commonservice.model

import android.app.PendingIntent
import androidx.core.graphics.drawable.IconCompat

data class NotificationDetails(
    var id: Int = 0,
    var channelId: String = "",
    var packageName: String = "",
    var color: Int? = null,
    var notificationTitle: String = "",
    var notificationText: String = "",
    var icon: IconCompat,
    var contentIntent: PendingIntent? = null
)

/*
 * Reacts to content-database changes by loading the changed row and handing it to the ringtone or
 * watchface manager according to its content type.
 */
package com.telvanex.commonservice.modules.callbacks

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.GoplayContentManager
import com.telvanex.commonservice.modules.goplay.RingtoneManager
import com.telvanex.commonservice.modules.goplay.WatchfaceManager
import com.telvanex.commonservice.utils.Logger

class GoplayDbObserver(handler: Handler): ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)

        Logger.d("GoplayDbObserver", "onChange: $selfChange, $uri")

        // Self-originated changes are ignored, so no query runs for them.
        if (selfChange) return

        val data = DatabaseManager.queryContent(uri!!)

        // A URI that resolves to no row ends handling here.
        if (data == null) return;

        Logger.d("GoplayDbObserver", data.toString())

        // Content types other than ringtone or watchface are logged above and otherwise ignored.
        when(data.contentType) {
            GoplayContentManager.CONTENT_TYPE_RINGTONE -> {
                RingtoneManager.resolveContentDBUpdate(data)
            }
            GoplayContentManager.CONTENT_TYPE_WATCHFACE -> {
                WatchfaceManager.resolveContentDBUpdate(data)
            }
        }
    }
}

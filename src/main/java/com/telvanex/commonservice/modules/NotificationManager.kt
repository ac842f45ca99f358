/*
 * Each kind of notification is built, through builder or a custom view, and passed to notify with
 * its fixed id. A new post of the same kind therefore replaces the old one, and cancel with that
 * id removes it. The system manager is fetched on every use through BaseApplication.globalContext,
 * so BaseApplication.onCreate must have run first. Creating the channel again with the same id
 * still leaves one channel.
 */
package com.telvanex.commonservice.modules

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.MusicDownloadStatus
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.GoplayContentManager
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticNotificationStatus
import com.telvanex.commonservice.ui.activity.DiagnosticToolActivity
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.ui.activity.OtaCheckActivity
import com.telvanex.commonservice.utils.Logger

/**
 * Posts and cancels this app's notifications through android.app.NotificationManager, all on one
 * channel. Each kind has its own id, and the id is also the request code of its content intent.
 */
object NotificationManager {
    private const val TAG = "NotificationManager"
    private const val CHANNEL_ID = "commonservice"

    private const val ID_OTA = 1
    private const val ID_CHAT = 2
    private const val ID_CHAT_FAIL = 3
    private const val ID_MUSIC = 4
    private const val ID_MUSIC_DOWNLOADING = 5
    private const val ID_RINGTONE = 6
    private const val ID_WATCHFACE = 7
    private const val ID_DIAGNOSTIC = 8

    /**
     * Read through on every access rather than stored.
     */
    private val context: Context get() = BaseApplication.globalContext

    private val manager: android.app.NotificationManager
        get() = (context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).apply {
            createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

    /**
     * Every notification made here is removed when tapped; a null text leaves the content line
     * empty.
     */
    private fun builder(icon: Int, title: String, text: String?): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)

    /**
     * Because the notification id is the request code, each kind keeps one PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces its extras, so a music notification always carries the latest
     * json.
     */
    private fun activityIntent(id: Int, cls: Class<*>, extras: Intent.() -> Unit = {}): PendingIntent {
        // A new task is needed because the activity is started from a non-activity context; extras
        // are applied after the flag.
        val intent = Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras)
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun notify(id: Int, notification: Notification) {
        Logger.d(TAG, "notify $id")
        manager.notify(id, notification)
    }

    private fun cancel(id: Int) {
        Logger.d(TAG, "cancel $id")
        manager.cancel(id)
    }

    fun showOtaNotification() {
        notify(ID_OTA, builder(android.R.drawable.stat_sys_download_done, context.getString(R.string.ota_new_version), null)
            .setContentIntent(activityIntent(ID_OTA, OtaCheckActivity::class.java))
            .build())
    }

    fun cancelOtaNotification() = cancel(ID_OTA)

    /**
     * The chat screen belongs to another app, so this notification opens nothing. The title is the
     * sender's contact name when known.
     */
    fun showChatNotification(entity: ChatDbEntity) {
        notify(ID_CHAT, builder(android.R.drawable.stat_notify_chat, senderName(entity), entity.text).build())
    }

    fun showChatFailNotification(entity: ChatDbEntity) {
        // Uses a separate id, so a failure notice appears beside a received-message notice instead
        // of replacing it.
        notify(ID_CHAT_FAIL, builder(android.R.drawable.stat_notify_error, senderName(entity), entity.text).build())
    }

    private fun senderName(entity: ChatDbEntity): String {
        // For a message the watch user sent, names the receiver; otherwise the sender. E.g. a
        // sender equal to the watch user and receiver "u2" looks up "u2".
        val userId = if (entity.senderUserId == WatchStateChangeImpl.watchBaseInfo.userId) entity.receiverId else entity.senderUserId
        // Falls back to the raw user id when no contact matches, and to an empty title when that
        // id is null; the contact list is queried on every call.
        return DatabaseManager.queryContact().firstOrNull { it.userId == userId }?.name ?: userId ?: ""
    }

    /**
     * json is the ChatDbEntity of a new music message (NEW); tapping it opens the download dialog.
     * DONE and Failed come without json and open nothing.
     */
    fun showMusicNotification(json: String?, status: MusicDownloadStatus, text: String) {
        val icon = when (status) {
            MusicDownloadStatus.NEW -> android.R.drawable.stat_notify_chat
            MusicDownloadStatus.DONE -> android.R.drawable.stat_sys_download_done
            MusicDownloadStatus.Failed -> android.R.drawable.stat_notify_error
        }
        // For NEW the title is the fixed new-music string and text is the content line; for DONE
        // and Failed, text becomes the title and the status name the content line.
        val title = if (status == MusicDownloadStatus.NEW) context.getString(R.string.new_music) else text
        val b = builder(icon, title, if (status == MusicDownloadStatus.NEW) text else status.name)
        if (json != null) {
            b.setContentIntent(activityIntent(ID_MUSIC, EmptyActivity::class.java) {
                putExtra("type", EmptyActivity.TYPE_MUSIC)
                putExtra("entity", json)
            })
        }
        notify(ID_MUSIC, b.build())
    }

    fun cancelNewMusicNotification() = cancel(ID_MUSIC)

    fun showMusicDownloadingNotification(progress: Int) {
        // The progress is read as a percent of 100. Updates with the same id alert only once, and
        // the notice stays until cancelMusicDownloadingNotification.
        notify(ID_MUSIC_DOWNLOADING, builder(android.R.drawable.stat_sys_download, context.getString(R.string.downloading_notify), null)
            .setProgress(100, progress, false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build())
    }

    fun cancelMusicDownloadingNotification() = cancel(ID_MUSIC_DOWNLOADING)

    /**
     * contentType is GoplayContentManager's "Ringtone" or "Watchface"; tapping opens the matching
     * dialog in EmptyActivity. Other types are not shown.
     */
    fun showGoplayContentNotification(title: String?, contentType: String?) {
        // The content type selects the id, the EmptyActivity dialog type and the title string
        // together; any other type is logged and dropped.
        val (id, type, name) = when (contentType) {
            GoplayContentManager.CONTENT_TYPE_RINGTONE -> Triple(ID_RINGTONE, EmptyActivity.TYPE_NEW_RINGTONE, R.string.new_ringtone)
            GoplayContentManager.CONTENT_TYPE_WATCHFACE -> Triple(ID_WATCHFACE, EmptyActivity.TYPE_NEW_WATCHFACE, R.string.new_watchface)
            else -> {
                Logger.w(TAG, "showGoplayContentNotification unknown type $contentType")
                return
            }
        }
        // Ringtone and watchface have separate ids, so one of each can be shown at the same time.
        notify(id, builder(android.R.drawable.stat_notify_more, context.getString(name), title)
            .setContentIntent(activityIntent(id, EmptyActivity::class.java) { putExtra("type", type) })
            .build())
    }

    fun cancelRingtoneNotification() = cancel(ID_RINGTONE)

    fun cancelWatchfaceNotification() = cancel(ID_WATCHFACE)

    fun showDiagnosticRunning() = showDiagnostic(DiagnosticNotificationStatus.RUNNING)

    fun showDiagnosticPending() = showDiagnostic(DiagnosticNotificationStatus.PENDING)

    /**
     * RUNNING: the log is being recorded. PENDING: a log waits to be uploaded or deleted.
     */
    private fun showDiagnostic(status: DiagnosticNotificationStatus) {
        val running = status == DiagnosticNotificationStatus.RUNNING
        val icon = if (running) android.R.drawable.ic_menu_info_details else android.R.drawable.ic_menu_upload
        val views = RemoteViews(context.packageName, R.layout.layout_notification_diagnostic).apply {
            setTextViewText(R.id.title, context.getString(R.string.diagnostic_title))
            setTextViewText(R.id.summary, context.getString(if (running) R.string.diagnostic_tips_2 else R.string.share_summary))
            // The status text is empty while recording and reads upload when a log is pending.
            setTextViewText(R.id.status, if (running) "" else context.getString(R.string.upload))
            setImageViewResource(R.id.icon, icon)
        }
        // Built without builder, so tapping does not remove it; only the running state is ongoing,
        // so a pending notice can be swiped away. Both states open DiagnosticToolActivity.
        notify(ID_DIAGNOSTIC, Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setCustomContentView(views)
            .setOngoing(running)
            .setContentIntent(activityIntent(ID_DIAGNOSTIC, DiagnosticToolActivity::class.java))
            .build())
    }

    fun cancelNotificationDiagnostic() = cancel(ID_DIAGNOSTIC)
}

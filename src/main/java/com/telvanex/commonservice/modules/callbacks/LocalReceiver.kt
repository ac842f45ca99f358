/*
 * Handles the broadcasts listed in the class comment. The two OTA actions are handled directly in
 * onReceive on the main thread. Every other action goes through goAsync to a GlobalScope coroutine
 * that runs handle and then finishes the pending result. Inside handle, the position, step-reset,
 * silent and alarm branches each re-arm their next alarm after doing their work, using the hour
 * and minute or the matching database row. An action that matches neither when block has no effect
 * beyond the log line.
 */
package com.telvanex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.utils.Logger

import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Target of every XPAlarmManager alarm, plus boot and clock changes. The "extra" of the silent
 * and alarm actions is the alarmId plus its XPAlarmManager.RequestCode offset.
 */
class LocalReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "LocalReceiver"

        /**
         * Minutes from one periodic position run to the next: each POSITION alarm reports once and
         * arms the next this far ahead.
         */
        private const val POSITION_PERIOD_MIN = 30
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val extra = intent.getStringExtra("extra")
        Logger.d(TAG, "onReceive $action $extra")
        when (action) {
            // The OTA calls only hand over to the OTA SDK, and their observers are UI.
            "com.telvanex.action.OTA" -> OtaManager.install()
            "com.telvanex.action.OTA_CHECK" -> OtaManager.forceCheck(false)
            else -> {
                // The rest reads the providers, so it runs off the main thread while the
                // broadcast is kept alive.
                val pending = goAsync()
                // finish sits in the finally block so that the broadcast is released even when
                // handle throws. Without finish, the broadcast would stay pending until the system
                // gives up on it.
                GlobalScope.launch {
                    try {
                        handle(context, action, extra)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun handle(context: Context, action: String?, extra: String?) {
        when (action) {
            "com.telvanex.action.POSITION" -> {
                Position().executePosition(null, Position.MODE_ONCE)
                // The next run is computed from the current time and not from the alarm's own
                // time. For example, a run at 23:45 gives 00:15. Only that hour and minute are
                // passed on, so the date is dropped.
                val next = Calendar.getInstance().apply { add(Calendar.MINUTE, POSITION_PERIOD_MIN) }
                XPAlarmManager.setPositionTimer(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE))
            }
            // Position.updateMode arms the next tick itself.
            "com.telvanex.action.LIVE_TRACKING" -> Position().executePosition(extra, Position.MODE_START_TRACKING)
            "com.telvanex.action.RESET_STEP" -> {
                DatabaseManager.resetStep()
                XPAlarmManager.setRestStepAlarm()
            }
            "com.telvanex.action.SILENT_BEGIN" -> {
                // The extra is parsed with toInt and the start offset is subtracted to get the
                // alarmId. A missing extra throws at !! and a non-numeric one throws at toInt.
                // Either throw ends the coroutine, and finish still runs.
                val id = extra!!.toInt() - XPAlarmManager.RequestCode.CLASS_BAN_START_OFFSET
                // An id with no matching row does nothing, and no further alarm is armed for it.
                DatabaseManager.querySilentAlarms().firstOrNull { it.alarmId == id }?.let {
                    // Start times and the disable status change only when dealNeedToSilent returns
                    // STARTED. setSilentAlarm is called either way.
                    if (XPAlarmManager.dealNeedToSilent(it) == XPAlarmManager.SilentState.STARTED) {
                        XPAlarmManager.setSilentStartTimes(id)
                        XPAlarmManager.adjustmentSilentDisableStatus(true)
                    }
                    XPAlarmManager.setSilentAlarm(it, needNow = false)
                }
            }
            "com.telvanex.action.SILENT_END" -> {
                val id = extra!!.toInt() - XPAlarmManager.RequestCode.CLASS_BAN_END_OFFSET
                // The start times are removed before the lookup, so they are cleared even when the
                // row no longer exists.
                XPAlarmManager.removeSilentStartTimes(id)
                DatabaseManager.querySilentAlarms().firstOrNull { it.alarmId == id }?.let {
                    XPAlarmManager.setSilentAlarm(it, needNow = false)
                }
            }
            "com.telvanex.action.ALARM" -> {
                val id = extra!!.toInt() - XPAlarmManager.RequestCode.ALARM_ALARM_OFFSET
                DatabaseManager.queryAlarms().firstOrNull { it.alarmId == id }?.let {
                    // USAGE_ALARM makes the ringtone play as an alarm sound. getRingtone can
                    // return null, and then nothing plays.
                    if (XPAlarmManager.dealNeedToRemind(it)) {
                        Logger.d(TAG, "ring alarm ${it.title}")
                        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                            play()
                        }
                    }
                    // The alarm is re-armed whether or not it rang, but only when enabled converts
                    // to true.
                    if (it.enabled.toBoolean()) XPAlarmManager.setAlarmAlarm(it)
                }
            }
            Intent.ACTION_BOOT_COMPLETED -> WatchStateChangeImpl.onBootCompleted()
            // All three clock changes take the same onTimeSet path.
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED ->
                WatchStateChangeImpl.onTimeSet()
        }
    }
}

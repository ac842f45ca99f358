package com.telvanex.commonservice.alarm

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.broker.BrokerStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** A push as it reaches the watch's topic. */
fun push(xpEt: Int) = XpTopic("watch", AWSIotQos.QOS0)
    .onMessage(AWSIotMessage("watch", AWSIotQos.QOS0, BrokerStandIn.pushJson(xpEt)))

/** A row of a ROM provider table, e.g. "WatchContactProvider/contact". */
fun row(table: String, vararg cols: Pair<String, String>): Long =
    app.contentResolver.insert(Uri.parse("content://com.telvanex.$table"),
        ContentValues().apply { cols.forEach { put(it.first, it.second) } })!!.lastPathSegment!!.toLong()

/** The rows of an alarm or silent table: serverId to alarmId. */
fun ids(table: String): Map<String, Int> =
    app.contentResolver.query(Uri.parse("content://com.telvanex.WatchCommonProvider/$table"), null, null, null, null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("serverId")) to c.getInt(0) }.toMap()
    }

val alarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

/** Armed alarms of an action, by their "extra". */
fun armed(action: String): Map<String?, ScheduledAlarm> = alarmManager.scheduledAlarms
    .filter { shadowOf(it.operation).savedIntent.action == action }
    .associateBy { shadowOf(it.operation).savedIntent.getStringExtra("extra") }

/**
 * Fires an armed alarm as AlarmManager does (taken off the schedule, its PendingIntent sent) and
 * waits for LocalReceiver to arm it again, the last thing it does.
 */
fun fire(action: String, extra: Int) {
    alarmManager.fireAlarm(armed(action).getValue("$extra"))
    waitFor("$action $extra armed again", 30000) { armed(action).containsKey("$extra") }
}

package com.telvanex.commonservice.alarm

import com.telvanex.commonservice.TestWatch
import android.app.AlarmManager
import android.content.ContentValues
import android.net.Uri
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.waitFor
import org.robolectric.Shadows.shadowOf

const val ALARM = "com.telvanex.action.ALARM"
const val BEGIN = "com.telvanex.action.SILENT_BEGIN"
const val END = "com.telvanex.action.SILENT_END"

/** A push as it reaches the watch's topic. */
fun push(xpEt: Int) = TestWatch.push(xpEt)

/** A row of a ROM provider table, e.g. "WatchContactProvider/contact". */
fun row(table: String, vararg cols: Pair<String, String>) {
    app.contentResolver.insert(Uri.parse("content://com.telvanex.$table"), ContentValues().apply { cols.forEach { put(it.first, it.second) } })
}

/** serverId to alarmId in the alarm or silent table. */
fun ids(table: String): Map<String, Int> =
    app.contentResolver.query(Uri.parse("content://com.telvanex.WatchCommonProvider/$table"), null, null, null, null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("serverId")) to c.getInt(0) }.toMap()
    }

private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/** Armed alarms of an action, by their "extra". */
fun armed(action: String) = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent to it }
    .filter { it.first.action == action }.associate { it.first.getStringExtra("extra") to it.second }

/** Fires an alarm as AlarmManager does and waits until LocalReceiver, as its last step, arms it again. */
fun fire(action: String, extra: Int) {
    alarms.fireAlarm(armed(action).getValue("$extra"))
    waitFor("$action $extra armed again", 30000) { armed(action).containsKey("$extra") }
}

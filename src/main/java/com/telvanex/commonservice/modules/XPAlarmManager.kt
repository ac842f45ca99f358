/*
 * Schedules exact wake-up broadcasts to LocalReceiver for position reports, step resets, OTA runs,
 * live tracking, user alarms and silent periods, and keeps the local alarm and silent tables
 * matched to server lists. Most schedulers turn an hour and minute into an epoch time through
 * setAlarmTime, then pass it to setAlarm with an action and a request code. cancelAlarm rebuilds
 * the same PendingIntent to remove an alarm. checkAlarm and checkSilentAlarm fetch server lists on
 * GlobalScope, compare them with the database by serverId, and then insert, update, delete, cancel
 * or reschedule. silentStartTimes holds the ids given to setSilentStartTimes, and its size is
 * published to a global setting.
 */
package com.telvanex.commonservice.modules

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.database.AlarmDbEntity
import com.telvanex.commonservice.model.database.SilentDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.GetAlarmListRepo
import com.telvanex.commonservice.model.http.GetSilentListRepo
import com.telvanex.commonservice.modules.callbacks.LocalReceiver
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.TrafficTool
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object XPAlarmManager {
    private const val TAG = "XPAlarmManager"

    /**
     * Serializes the whole silent-list sync in checkSilentAlarm, so overlapping calls run their
     * query, comparison and writes one after another.
     */
    private val lock = Any()
    /**
     * Holds the ids of silent periods in effect, with no duplicates. It is guarded by its own
     * monitor, not by lock, and its size is what adjustmentSilentDisableStatus writes out.
     */
    private val silentStartTimes = ArrayList<Int>()

    /**
     * A PendingIntent is identified by its request code plus the intent's action and component.
     * The "extra" string is not compared, so cancelling with the same action and code finds the
     * alarm set here.
     */
    object RequestCode {
        const val RESET_STEP_OFFSET = 0
        const val POSITION_OFFSET = 1
        const val CLASS_BAN_START_OFFSET = 2
        const val CLASS_BAN_END_OFFSET = 3
        const val ALARM_ALARM_OFFSET = 4
        const val LIVE_TRACKING_OFFSET = 5
    }

    fun setPositionTimer(hour: Int, minute: Int){
        Logger.d(TAG, "setPositionTimer -- $hour:$minute")
        TrafficTool.printTrafficStats()
        // ifPosition counts a time equal to the current minute as today. For example, at 09:30 a
        // call for 9:30 targets today's 09:30:00, which is already behind the clock, so
        // AlarmManager delivers it at once.
        val time = setAlarmTime(hour, minute, ifPosition = true, ifToday = false)
        setAlarm(time,"com.telvanex.action.POSITION", RequestCode.POSITION_OFFSET)
    }

    fun setLiveTrackingTimer(pushId: String){
        // 1000 * 24 ms puts the trigger 24 seconds from now. Setting it again with the same action
        // and code replaces the pending alarm.
        val time = System.currentTimeMillis() + 1000 * 24
        setAlarm(time,"com.telvanex.action.LIVE_TRACKING", RequestCode.LIVE_TRACKING_OFFSET, pushId)
    }

    fun cancelLiveTrackingTimer(pushId: String){
        // The pushId extra takes no part in matching, so this cancels the live-tracking alarm
        // whatever pushId it was set with.
        cancelAlarm("com.telvanex.action.LIVE_TRACKING", RequestCode.LIVE_TRACKING_OFFSET, pushId)
    }

    fun setRestStepAlarm(){
        // Targets the next 00:01: today if the clock is still before it, otherwise tomorrow.
        val time = setAlarmTime(0, 1, ifPosition = false, ifToday = false)
        setAlarm(time,"com.telvanex.action.RESET_STEP", RequestCode.RESET_STEP_OFFSET)
    }

    fun setOtaAlarm(){
        val time = setAlarmTime(1, 0, ifPosition = false, ifToday = false)
        // Shares request code RESET_STEP_OFFSET with the step-reset and OTA-check alarms. The
        // different actions keep the three PendingIntents separate.
        setAlarm(time,"com.telvanex.action.OTA", RequestCode.RESET_STEP_OFFSET)
    }

    fun setOtaCheckAlarm(){
        val ca = Calendar.getInstance()
        val hours = ca.get(Calendar.HOUR_OF_DAY)
        val nextHoursOffset = 24
        // Adding 24 and wrapping gives back the current hour for hours 1 to 23, and gives 24 at
        // midnight. At 14:35, nextHours is 14 and setAlarmTime lands on tomorrow at 14:00. At
        // 00:20, nextHours is 24, which counts as not yet passed, and the lenient Calendar rolls
        // hour 24 of today over to tomorrow at 00:00.
        val nextHours = if(hours + nextHoursOffset > 24){
            hours + nextHoursOffset - 24
        }else{
            hours + nextHoursOffset
        }
        setOtaCheckAlarm(nextHours)
    }

    fun setOtaCheckAlarm(hours: Int){
        val time = setAlarmTime(hours, 0, ifPosition = false, ifToday = false)
        setAlarm(time,"com.telvanex.action.OTA_CHECK", RequestCode.RESET_STEP_OFFSET)
    }

    fun setSilentAlarm(alarm: SilentDbEntity, needNow: Boolean){
        // startMin and endMin are minutes after midnight, so 510 splits into hour 8 and minute 30,
        // i.e. 08:30. A null value throws.
        val startMin = alarm.startMin!!.toInt()
        val startHour = startMin / 60
        val startMinute = startMin % 60
        val endMin = alarm.endMin!!.toInt()
        val endHour = endMin / 60
        val endMinute = endMin % 60
        // With needNow set, both times stay on today even when already passed, so a start or end
        // behind the clock fires immediately. Without it, a passed time moves to tomorrow.
        val silentStartTime = setAlarmTime(startHour, startMinute, ifPosition = false, ifToday = needNow)
        val silentEndTime = setAlarmTime(endHour, endMinute, ifPosition = false, ifToday = needNow)
        // The request code also travels as the "extra" string. For example, alarmId 7 sends 9 with
        // the begin action and 10 with the end action.
        setAlarm(silentStartTime,"com.telvanex.action.SILENT_BEGIN", alarm.alarmId + RequestCode.CLASS_BAN_START_OFFSET, (alarm.alarmId + RequestCode.CLASS_BAN_START_OFFSET).toString())
        setAlarm(silentEndTime,"com.telvanex.action.SILENT_END", alarm.alarmId + RequestCode.CLASS_BAN_END_OFFSET, (alarm.alarmId + RequestCode.CLASS_BAN_END_OFFSET).toString())
    }

    private fun cancelSilentAlarm(alarm: SilentDbEntity) {
        Logger.d(TAG, "cancelSilentAlarm ${alarm.alarmId}")
        cancelAlarm("com.telvanex.action.SILENT_BEGIN", alarm.alarmId + RequestCode.CLASS_BAN_START_OFFSET, (alarm.alarmId + RequestCode.CLASS_BAN_START_OFFSET).toString())
        cancelAlarm("com.telvanex.action.SILENT_END", alarm.alarmId + RequestCode.CLASS_BAN_END_OFFSET, (alarm.alarmId + RequestCode.CLASS_BAN_END_OFFSET).toString())
        // Removing the id also republishes the count and switches S_MODE off, but only if the id
        // was in the list.
        removeSilentStartTimes(alarm.alarmId)
    }

    fun adjustmentSilentDisableStatus(enable: Boolean) {
        Logger.d(TAG, "adjustmentSilentDisableStatus $enable")
        Logger.d(TAG, "adjustmentSilentDisableStatus111 : silentStartTimes.size ${silentStartTimes.size} -- silentStartTimes.isEmpty() ${silentStartTimes.isEmpty()}")
        // Publishes how many silent periods are in effect, whichever way enable goes, before
        // switching the S_MODE forbidden state.
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver,"silent_status",silentStartTimes.size)
        ForbiddenManager.changeForbiddenState(ForbiddenManager.ForbiddenType.S_MODE, enable)
    }

    fun setAlarmAlarm(alarm: AlarmDbEntity){
        val alarmHour = alarm.hour!!.toInt()
        val alarmMinute = alarm.minute!!.toInt()
        // Always targets the next occurrence of the time. The weekday pattern is judged
        // separately, by dealNeedToRemind.
        val alarmTime = setAlarmTime(alarmHour, alarmMinute, ifPosition = false, ifToday = false)
        setAlarm(alarmTime,"com.telvanex.action.ALARM", alarm.alarmId + RequestCode.ALARM_ALARM_OFFSET, (alarm.alarmId + RequestCode.ALARM_ALARM_OFFSET).toString())
    }

    private fun cancelAlarmAlarm(alarm: AlarmDbEntity){
        cancelAlarm("com.telvanex.action.ALARM", alarm.alarmId + RequestCode.ALARM_ALARM_OFFSET, (alarm.alarmId + RequestCode.ALARM_ALARM_OFFSET).toString())
    }

    fun dealNeedToRemind(alarm: AlarmDbEntity): Boolean{
        // repeat holds one digit per weekday starting with Sunday, because Calendar.DAY_OF_WEEK
        // runs from 1 (Sunday) to 7 (Saturday). With "0111110" the result is true Monday to
        // Friday. An empty string means no reminder. Fewer than seven characters, or a non-digit
        // at the checked position, throws.
        val repeat = alarm.repeat!!
        if(repeat.isEmpty()) return false
        val repeatArray = repeat.toCharArray()

        val ca = Calendar.getInstance()
        val nowDayOfWeek = ca.get(Calendar.DAY_OF_WEEK)
        return repeatArray[nowDayOfWeek - 1].digitToInt() == 1
    }

    fun setSilentStartTimes(id: Int){
        synchronized(silentStartTimes) {
            Logger.d(TAG, "setSilentStartTimes : $id")
            // Skips ids already present, so each period is counted once in the published size.
            if(!silentStartTimes.contains(id)) silentStartTimes.add(id)
        }
    }

    fun removeSilentStartTimes(id: Int){
        synchronized(silentStartTimes) {
            Logger.d(TAG, "removeSilentStartTimes : $id")
            if(silentStartTimes.contains(id)) {
                // On an ArrayList<Int>, Kotlin's remove(id) removes the element equal to id, not
                // the element at index id.
                silentStartTimes.remove(id)
                // Runs while the monitor is still held, so the size it writes matches the list
                // just changed.
                adjustmentSilentDisableStatus(false)
            }
        }
    }

    enum class SilentState{
        NOT_NEED, NOT_START, STARTED, PASSED
    }

    /**
     * Compares now with today's window, using the same Sunday-first repeat string. Before startMin
     * gives NOT_START, within [startMin, endMin) gives STARTED, and from endMin on gives PASSED.
     * An unmarked day or an empty string gives NOT_NEED. For example, a window of 480..720 checked
     * at 10:00 (600) gives STARTED.
     */
    fun dealNeedToSilent(alarm: SilentDbEntity): SilentState{
        val repeat = alarm.repeat!!
        if(repeat.isEmpty()) return SilentState.NOT_NEED
        val repeatArray = repeat.toCharArray()

        val ca = Calendar.getInstance()
        val nowDayOfWeek = ca.get(Calendar.DAY_OF_WEEK)
        val nowHour = ca.get(Calendar.HOUR_OF_DAY)
        val nowMinute = ca.get(Calendar.MINUTE)
        val nowTime = nowHour * 60 + nowMinute
        return if(repeatArray[nowDayOfWeek - 1].digitToInt() == 1){
            if(nowTime < alarm.startMin!!.toInt()) SilentState.NOT_START
            else if(nowTime >= alarm.startMin!!.toInt() && nowTime < alarm.endMin!!.toInt()) SilentState.STARTED
            else if(nowTime >= alarm.endMin!!.toInt()) SilentState.PASSED
            else SilentState.NOT_NEED
        }else{
            SilentState.NOT_NEED
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. Setting an
     * alarm for a matching PendingIntent replaces the earlier alarm, so two calls with the same
     * action and code leave one alarm. RTC_WAKEUP with setExactAndAllowWhileIdle wakes the device
     * at the wall-clock time and may fire while the device is idle.
     */
    private fun setAlarm(time: Long, action: String, requestCode: Int, extra: String? = null) {
        val alarmManager = BaseApplication.globalContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(BaseApplication.globalContext, LocalReceiver::class.java)
        intent.component = ComponentName(
            "com.telvanex.commonservice",
            "com.telvanex.commonservice.modules.callbacks.LocalReceiver"
        )
        intent.action = action
        if(extra != null) intent.putExtra("extra", extra)
        val pi = PendingIntent.getBroadcast(
            BaseApplication.globalContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
    }

    /**
     * Must build the same component, action and request code as setAlarm. Otherwise getBroadcast
     * returns a different PendingIntent and the scheduled alarm stays.
     */
    private fun cancelAlarm(action: String, requestCode: Int, extra: String? = null) {
        val alarmManager = BaseApplication.globalContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(BaseApplication.globalContext, LocalReceiver::class.java)
        intent.component = ComponentName(
            "com.telvanex.commonservice",
            "com.telvanex.commonservice.modules.callbacks.LocalReceiver"
        )
        intent.action = action
        if(extra != null) intent.putExtra("extra", extra)
        val pi = PendingIntent.getBroadcast(
            BaseApplication.globalContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        alarmManager.cancel(pi)
    }

    // Schedules for tomorrow when the time has already passed today, unless ifToday is set
    private fun setAlarmTime(hour: Int, minute: Int, ifPosition: Boolean, ifToday: Boolean): Long {
        val ca = Calendar.getInstance()
        val todayDay = ca.get(Calendar.DAY_OF_YEAR)
        val nowHour = ca.get(Calendar.HOUR_OF_DAY)
        val nowMinute = ca.get(Calendar.MINUTE)
        // Position timers count the current minute as still today (<=). All other callers need a
        // strictly later minute.
        var ifNeedToday = if(ifPosition){
            (nowHour * 60 + nowMinute) <= (hour * 60 + minute)
        }else{
            (nowHour * 60 + nowMinute) < (hour * 60 + minute)
        }
        var day = todayDay
        if(!ifNeedToday && !ifToday) day += 1

        ca.timeInMillis = System.currentTimeMillis()
        // A day past the year's end relies on Calendar being lenient by default, so tomorrow from
        // 31 December becomes 1 January of the next year.
        ca.set(Calendar.DAY_OF_YEAR, day)
        ca.set(Calendar.HOUR_OF_DAY, hour)
        ca.set(Calendar.MINUTE, minute)
        // Zeroes the seconds and milliseconds so the trigger falls exactly on the minute.
        ca.set(Calendar.SECOND, 0)
        ca.set(Calendar.MILLISECOND, 0)
        return ca.timeInMillis
    }

    fun checkAlarm(pushId: String?){
        GlobalScope.launch {
            // Runs on GlobalScope, so the sync is not tied to the caller's lifecycle and the call
            // returns at once.
            val response = XPHttpServiceExecutor.execute(pushId, null, FlowableFactory.getFlowable("/v2/alarm/list", null, pushId)) as BaseResponse
            val oldAlarmList = DatabaseManager.queryAlarms()
            val oldConditionDbEntityMap = HashMap<String, AlarmDbEntity>()
            oldAlarmList.forEach {
                // Local rows are keyed by serverId, so rows sharing a serverId collapse to the
                // last one read.
                oldConditionDbEntityMap[it.serverId!!] = it
            }
            // keys is a live view, so the removeAll calls below delete entries from the condition
            // maps. These copies keep every entity available for lookup after the comparison.
            val existsEntityMap = HashMap<String, AlarmDbEntity>()
            existsEntityMap.putAll(oldConditionDbEntityMap)
            // "S000001" marks success. Any other response leaves the table unchanged and only
            // reschedules the enabled local alarms.
            if(response.ckError == "S000001") {
                val newAlarmList = (response as GetAlarmListRepo).data
                val newConditionDbEntityMap = HashMap<String, AlarmDbEntity>()
                newAlarmList.forEach {
                    val entity = AlarmDbEntity().from(it)
                    newConditionDbEntityMap[entity.serverId!!] = entity
                }
                val newEntityMap = HashMap<String, AlarmDbEntity>()
                newEntityMap.putAll(newConditionDbEntityMap)
                // After the shared ids are removed, the old map holds alarms gone from the server
                // and the new map holds alarms found only on the server. For example, with old
                // {a,b} and new {b,c}: a is deleted and cancelled, c is inserted and scheduled,
                // and b is updated.
                val intersectList = oldConditionDbEntityMap.keys intersect newConditionDbEntityMap.keys
                oldConditionDbEntityMap.keys.removeAll(intersectList)
                newConditionDbEntityMap.keys.removeAll(intersectList)
                oldConditionDbEntityMap.keys.forEach {
                    val entity = existsEntityMap[it]!!
                    DatabaseManager.deleteAlarms(entity)
                    cancelAlarmAlarm(entity)
                }
                newConditionDbEntityMap.keys.forEach {
                    val entity = newEntityMap[it]!!
                    // The insert result becomes alarmId, which setAlarmAlarm adds to
                    // ALARM_ALARM_OFFSET to form the request code, so it must be set before
                    // scheduling.
                    entity.alarmId = DatabaseManager.insertAlarms(entity).toInt()
                    if(entity.enabled.toBoolean()) setAlarmAlarm(entity)
                }
                // With no serverId in both lists nothing is left to update. The old alarms were
                // deleted and cancelled above and stay so.
                if(intersectList.isEmpty()){
                    return@launch
                }
                intersectList.forEach {
                    val exist = existsEntityMap[it]
                    val new = newEntityMap[it]
                    // The old alarm is cancelled first, so a server entry that is now disabled
                    // leaves nothing pending.
                    if(exist != null) cancelAlarmAlarm(exist)
                    if(new != null){
                        // The server copy takes the local alarmId, so the update targets the same
                        // row and the request code stays the same. exist is non-null here because
                        // every shared key came from the old map.
                        new.alarmId = exist!!.alarmId
                        DatabaseManager.updateAlarms(new)
                        if(new.enabled.toBoolean()) setAlarmAlarm(new)
                    }
                }
            } else {
                oldAlarmList.forEach {
                    if(it.enabled.toBoolean()) setAlarmAlarm(it)
                }
            }
        }
    }

    fun checkSilentAlarm(pushId: String?){
        GlobalScope.launch {
            // Unlike checkAlarm, the local query and all writes run inside lock, after the network
            // call returns.
            val response = XPHttpServiceExecutor.execute(pushId, null, FlowableFactory.getFlowable("/v2/silent/list", null, pushId)) as BaseResponse
            if(response.ckError == "S000001") {
                synchronized(lock) {
                    val oldAlarmList = DatabaseManager.querySilentAlarms()
                    val oldSilentDbEntityMap = HashMap<String, SilentDbEntity>()
                    oldAlarmList.forEach {
                        oldSilentDbEntityMap[it.serverId!!] = it
                    }
                    val existsEntityMap = HashMap<String, SilentDbEntity>()
                    existsEntityMap.putAll(oldSilentDbEntityMap)

                    val newAlarmList = (response as GetSilentListRepo).data
                    val newSilentDbEntityMap = HashMap<String, SilentDbEntity>()
                    newAlarmList.forEach {
                        val entity = SilentDbEntity().from(it)
                        newSilentDbEntityMap[entity.serverId!!] = entity
                    }
                    val newEntityMap = HashMap<String, SilentDbEntity>()
                    newEntityMap.putAll(newSilentDbEntityMap)

                    val intersectList =
                        oldSilentDbEntityMap.keys intersect newSilentDbEntityMap.keys
                    oldSilentDbEntityMap.keys.removeAll(intersectList)
                    newSilentDbEntityMap.keys.removeAll(intersectList)

                    newSilentDbEntityMap.keys.forEach {
                        val entity = newEntityMap[it]!!
                        // New periods are scheduled with needNow, so one whose start or end has
                        // already passed today fires at once.
                        entity.alarmId = DatabaseManager.insertSilentAlarms(entity).toInt()
                        setSilentAlarm(entity, needNow = true)
                    }
                    oldSilentDbEntityMap.keys.forEach {
                        val entity = existsEntityMap[it]!!
                        // The table is queried again for each removed period, and the row is
                        // deleted only while its alarmId is still present.
                        val localSilents = DatabaseManager.querySilentAlarms()
                        localSilents.forEach {
                            if (it.alarmId == entity.alarmId) DatabaseManager.deleteSilentAlarms(entity)
                        }
                        // Also removes the id from silentStartTimes, which republishes the count
                        // and switches S_MODE off if the id was listed.
                        cancelSilentAlarm(entity)
                    }
                    if (intersectList.isEmpty()) {
                        return@launch
                    }
                    intersectList.forEach {
                        val exist = existsEntityMap[it]
                        val new = newEntityMap[it]
                        // Cancelling a shared period that is in effect also takes its id out of
                        // silentStartTimes, so S_MODE is switched off before the period is
                        // rescheduled with needNow.
                        if (exist != null) cancelSilentAlarm(exist)
                        if (new != null) {
                            new.alarmId = exist!!.alarmId
                            DatabaseManager.updateSilentAlarms(new)
                            setSilentAlarm(new, needNow = true)
                        }
                    }
                }
            } else {
                // A failed fetch reschedules every stored period with needNow, reusing the
                // existing alarmIds and therefore the same request codes.
                synchronized(lock) {
                    val oldAlarmList = DatabaseManager.querySilentAlarms()
                    oldAlarmList.forEach {
                        setSilentAlarm(it, true)
                    }
                }
            }
        }
    }
}

package com.telvanex.commonservice.alarm

import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.model.http.AlarmInfo
import com.telvanex.commonservice.model.http.SilentInfo
import com.telvanex.commonservice.waitFor
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    @After fun tearDown() = TestWatch.tearDown()

    /** Waits for the condition, then checks it still holds once the work behind it has ended. */
    private fun settled(what: String, condition: () -> Boolean) { waitFor(what, 30000, condition); Thread.sleep(300); waitFor(what, 1, condition) }

    @Test
    fun alarmListsMergedArmedAndFired() {
        val cloud = TestWatch.setUp()
        // An alarm and a class period of earlier lists, still in the provider.
        row("WatchCommonProvider/alarm", "serverId" to "a0", "hour" to "6", "minute" to "0", "enabled" to "true", "repeat" to "1111111")
        row("WatchCommonProvider/silent", "serverId" to "s0", "startMin" to "600", "endMin" to "660", "repeat" to "1111111")
        cloud.alarms = listOf(AlarmInfo("a1", "school", "0111110", 450, true), AlarmInfo("a2", "piano", "1111111", 1020, false))
        cloud.silents = listOf(SilentInfo("s1", "0111110", 480, 960))
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 1)

        // Boot with the clock set: init, found activated, both lists fetched; they share nothing with the rows.
        TestWatch.bootWithClockSet()
        settled("the first lists") { ids("alarm").keys == setOf("a1", "a2") && ids("silent").keys == setOf("s1") && armed(ALARM).isNotEmpty() && armed(END).isNotEmpty() }
        val a1 = ids("alarm").getValue("a1") + 4
        assertEquals(setOf("$a1"), armed(ALARM).keys)
        val s1 = ids("silent").getValue("s1")
        assertEquals(setOf("${s1 + 2}", "${s1 + 3}"), armed(BEGIN).keys + armed(END).keys)

        // Push 1100: a1 updated in place, a2 deleted, a3 inserted.
        cloud.alarms = listOf(AlarmInfo("a1", "school", "0111110", 480, true), AlarmInfo("a3", "swim", "1111111", 1080, true))
        push(1100)
        settled("the second list") { ids("alarm").keys == setOf("a1", "a3") && armed(ALARM).size == 2 }
        val a3 = ids("alarm").getValue("a3") + 4
        assertEquals(setOf("$a1", "$a3"), armed(ALARM).keys)
        val at = Calendar.getInstance().apply { timeInMillis = armed(ALARM).getValue("$a1").triggerAtTime }
        assertEquals(8 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))

        // At its time LocalReceiver rings it and arms it again.
        fire(ALARM, a3)
    }
}

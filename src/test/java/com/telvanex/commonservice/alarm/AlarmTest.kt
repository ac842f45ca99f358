package com.telvanex.commonservice.alarm

import android.content.Intent
import android.os.SystemClock
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.model.http.AlarmInfo
import com.telvanex.commonservice.model.http.SilentInfo
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private lateinit var cloud: CloudStandIn

    @Before fun setUp() { org.robolectric.shadows.ShadowLog.stream = System.out; Thread { val t0 = System.currentTimeMillis(); while (true) { Thread.sleep(1000); println("TICK ${(System.currentTimeMillis()-t0)/1000}") } }.apply { isDaemon = true }.start(); cloud = TestWatch.setUp() }
    @After fun tearDown() = TestWatch.tearDown()

    private fun settled(what: String, condition: () -> Boolean) { waitFor(what, 30000, condition); Thread.sleep(300); waitFor(what, 1000, condition) }

    @Test
    fun alarmListsMergedArmedAndFired() {
        // An alarm and a silent period of earlier lists, still in the provider.
        row("WatchCommonProvider/alarm", "serverId" to "a0", "title" to "old", "hour" to "6", "minute" to "0", "enabled" to "true", "repeat" to "1111111")
        row("WatchCommonProvider/silent", "serverId" to "s0", "startMin" to "600", "endMin" to "660", "repeat" to "1111111")
        cloud.alarms = listOf(AlarmInfo("a1", "school", "0111110", 450, true), AlarmInfo("a2", "piano", "1111111", 1020, false))
        cloud.silents = listOf(SilentInfo("s1", "0111110", 480, 960))
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 1)

        // Boot with the clock set: init, the watch is found activated, both lists are fetched. The
        // lists share nothing.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        settled("the first lists") { ids("alarm").keys == setOf("a1", "a2") && ids("silent").keys == setOf("s1") && armed(ALARM).isNotEmpty() && armed(SILENT_END).isNotEmpty() }
        val first = ids("alarm")
        assertEquals(setOf("${first.getValue("a1") + 4}"), armed(ALARM).keys)
        val s1 = ids("silent").getValue("s1")
        assertEquals(setOf("${s1 + 2}"), armed(SILENT_BEGIN).keys)
        assertEquals(setOf("${s1 + 3}"), armed(SILENT_END).keys)

        // Push 1100: a1 updated in place, a2 deleted, a3 inserted.
        cloud.alarms = listOf(AlarmInfo("a1", "school", "0111110", 480, true), AlarmInfo("a3", "swim", "1111111", 1080, true))
        push(1100)
        settled("the second list") { ids("alarm").keys == setOf("a1", "a3") && armed(ALARM).size == 2 }
        val second = ids("alarm")
        assertEquals(first.getValue("a1"), second.getValue("a1"))
        assertEquals(setOf("${second.getValue("a1") + 4}", "${second.getValue("a3") + 4}"), armed(ALARM).keys)
        val at = Calendar.getInstance().apply { timeInMillis = armed(ALARM).getValue("${second.getValue("a1") + 4}").triggerAtTime }
        assertEquals(8 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))

        // At its time LocalReceiver rings it and arms it again.
        val a3 = second.getValue("a3") + 4
        fire(ALARM, a3)
    }

    companion object {
        const val ALARM = "com.telvanex.action.ALARM"
        const val SILENT_BEGIN = "com.telvanex.action.SILENT_BEGIN"
        const val SILENT_END = "com.telvanex.action.SILENT_END"
    }
}

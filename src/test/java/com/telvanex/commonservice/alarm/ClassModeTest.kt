package com.telvanex.commonservice.alarm

import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.RINGER_MODE_NORMAL
import android.media.AudioManager.RINGER_MODE_SILENT
import android.os.BatteryManager
import android.provider.Settings
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.model.http.SilentInfo
import com.telvanex.commonservice.waitFor
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassModeTest {
    private var begin = 0
    private var end = 0
    private val ringer get() = app.getSystemService(AudioManager::class.java)!!.ringerMode
    private val launched get() = shadowOf(app).nextStartedActivity?.component?.className
    private fun global(name: String) = Settings.Global.getInt(app.contentResolver, name, -1)
    private fun setGlobal(name: String, value: Int) = Settings.Global.putInt(app.contentResolver, name, value)

    @Before
    fun setUp() {
        val cloud = TestWatch.setUp()
        TestWatch.init()
        // Past onboarding, then booted.
        setGlobal("onboarding_process", 2)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("boot", 30000) { armed("com.telvanex.action.RESET_STEP").isNotEmpty() }
        // Push 1110: a class period around now, every day.
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        cloud.silents = listOf(SilentInfo("s1", "1111111", maxOf(0, now - 60), now + 60))
        push(1110)
        waitFor("the class period armed", 30000) { armed(END).isNotEmpty() }
        begin = ids("silent").getValue("s1") + 2
        end = begin + 1
        assertEquals(setOf("$begin"), armed(BEGIN).keys)
        shadowOf(app).clearNextStartedActivities()
    }

    @After fun tearDown() = TestWatch.tearDown()

    @Test
    fun classModeOnAndOff() {
        fire(BEGIN, begin)
        assertEquals(1 to 2, global("silent_status") to global("disable_status"))
        assertEquals(RINGER_MODE_SILENT, ringer)
        assertEquals("com.telvanex.xplauncher.activity.MainActivity", launched)
        assertTrue("armed for tomorrow", armed(BEGIN).getValue("$begin").triggerAtTime > System.currentTimeMillis())

        fire(END, end)
        assertEquals(0 to 0, global("silent_status") to global("disable_status"))
        assertEquals(RINGER_MODE_NORMAL, ringer)
    }

    @Test
    fun classModeAgainstChargingAndHighTemperature() {
        // Charging, the ROM's charging lock on: class mode outranks it, then gives it back.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        setGlobal("disable_status", 1)
        fire(BEGIN, begin)
        assertEquals(2 to RINGER_MODE_SILENT, global("disable_status") to ringer)
        fire(END, end)
        assertEquals(1 to RINGER_MODE_NORMAL, global("disable_status") to ringer)

        // High temperature outranks class mode, which neither takes it over nor ends it.
        setGlobal("disable_status", 3)
        shadowOf(app).clearNextStartedActivities()
        fire(BEGIN, begin)
        assertEquals(1 to 3, global("silent_status") to global("disable_status"))
        assertEquals(RINGER_MODE_NORMAL, ringer)
        assertNull(launched)
        fire(END, end)
        assertEquals(0 to 3, global("silent_status") to global("disable_status"))
    }
}

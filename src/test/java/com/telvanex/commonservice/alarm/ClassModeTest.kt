package com.telvanex.commonservice.alarm

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.Settings
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.alarm.AlarmTest.Companion.SILENT_BEGIN
import com.telvanex.commonservice.alarm.AlarmTest.Companion.SILENT_END
import com.telvanex.commonservice.model.http.SilentInfo
import com.telvanex.commonservice.waitFor
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassModeTest {
    private var id = 0
    private val ringer get() = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
    private fun global(name: String) = Settings.Global.getInt(app.contentResolver, name, -1)
    private fun setGlobal(name: String, value: Int) = Settings.Global.putInt(app.contentResolver, name, value)

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val cloud = TestWatch.setUp()
        TestWatch.init()
        // The watch past onboarding, then booted.
        setGlobal("onboarding_process", 2)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("boot", 30000) { armed("com.telvanex.action.RESET_STEP").isNotEmpty() }
        // Push 1110: a class period around now, every day.
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        cloud.silents = listOf(SilentInfo("s1", "1111111", maxOf(0, now - 60), now + 60))
        push(1110)
        waitFor("the class period armed", 30000) { armed(SILENT_END).isNotEmpty() }
        id = ids("silent").getValue("s1")
        assertEquals(setOf("${id + 2}"), armed(SILENT_BEGIN).keys)
        shadowOf(app).clearNextStartedActivities()
    }

    @After fun tearDown() = TestWatch.tearDown()

    @Test
    fun classModeOnAndOff() {
        fire(SILENT_BEGIN, id + 2)
        assertEquals(1, global("silent_status"))
        assertEquals(2, global("disable_status"))
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringer)
        assertEquals("com.telvanex.xplauncher.activity.MainActivity", shadowOf(app).nextStartedActivity?.component?.className)
        // Armed again for the next day.
        assert(armed(SILENT_BEGIN).getValue("${id + 2}").triggerAtTime > System.currentTimeMillis())

        fire(SILENT_END, id + 3)
        assertEquals(0, global("silent_status"))
        assertEquals(0, global("disable_status"))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer)
    }

    @Test
    fun classModeAgainstChargingAndHighTemperature() {
        // Charging, with the ROM's charging lock on: class mode outranks it and gives it back.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        setGlobal("disable_status", 1)
        fire(SILENT_BEGIN, id + 2)
        assertEquals(2, global("disable_status"))
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringer)
        fire(SILENT_END, id + 3)
        assertEquals(1, global("disable_status"))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer)

        // High temperature outranks class mode, which neither takes it over nor ends it.
        setGlobal("disable_status", 3)
        shadowOf(app).clearNextStartedActivities()
        fire(SILENT_BEGIN, id + 2)
        assertEquals(1, global("silent_status"))
        assertEquals(3, global("disable_status"))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer)
        assertNull(shadowOf(app).nextStartedActivity)
        fire(SILENT_END, id + 3)
        assertEquals(0, global("silent_status"))
        assertEquals(3, global("disable_status"))
    }
}

package com.telvanex.commonservice.content

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.TextView
import com.telvanex.commonservice.MainActivity
import com.telvanex.commonservice.R
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.ui.activity.EmptyActivity
import com.telvanex.commonservice.ui.activity.RoamingAlertActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** EmptyActivity's dialogs, the roaming alert and MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = TestWatch.app

    @Before fun setUp() { TestWatch.setUp() }
    @After fun tearDown() = TestWatch.tearDown()

    private fun topActivity(cls: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("x", cls) }))

    private fun typed(type: Int) = Intent(app, EmptyActivity::class.java).putExtra("type", type)
    private fun title() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title)!!.text.toString()

    @Test
    fun emptyActivityShowsEachTypeFromCreateAndNewIntent() {
        topActivity("com.telvanex.xplauncher.activity.MainActivity")
        val host = Robolectric.buildActivity(EmptyActivity::class.java, typed(EmptyActivity.TYPE_LOW_BATTERY)).setup()
        val low = ShadowDialog.getLatestDialog()
        assertNotNull(low.findViewById(R.id.iv_shutdown))
        assertTrue(low.isShowing)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertArrayEquals(longArrayOf(0, 500, 50, 500, 50, 500), vibrator.pattern)

        host.newIntent(typed(EmptyActivity.TYPE_NEW_RINGTONE))
        assertEquals(app.getString(R.string.new_ringtone), title())
        host.newIntent(typed(EmptyActivity.TYPE_NEW_WATCHFACE))
        assertEquals(app.getString(R.string.new_watchface), title())
        host.newIntent(typed(EmptyActivity.TYPE_MUSIC).putExtra("entity", "{\"fileName\":\"song.mp3\"}"))
        assertEquals(app.getString(R.string.new_music), title())
        host.newIntent(typed(EmptyActivity.TYPE_CHECK_WIFI))
        assertEquals(app.getString(R.string.connect_wifi), title())

        // "Connect": the settings app's Wi-Fi screen, in its own task.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_right1)!!.performClick()
        val wifi = shadowOf(app).nextStartedActivity
        assertEquals("com.telvanex.xpsettings.Activity.WiFiActivity", wifi.component!!.className)
        assertTrue(wifi.getBooleanExtra("needResult", false))
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun nothingWhileACallIsOnScreen() {
        topActivity("com.android.incallui.InCallActivity")
        val host = Robolectric.buildActivity(EmptyActivity::class.java, typed(EmptyActivity.TYPE_CHECK_WIFI)).setup()
        assertTrue(host.get().isFinishing)
        host.newIntent(typed(EmptyActivity.TYPE_LOW_BATTERY))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun roamingJustBegunTurnsDataRoamingOffAndAlerts() {
        Settings.Global.putInt(app.contentResolver, "data_roaming", 1)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setSimCountryIso("gb")
        tm.setNetworkCountryIso("fr")
        TestWatch.setNetwork(null)
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "data_roaming"))
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(RoamingAlertActivity::class.java.name, alert.component!!.className)

        val first = Robolectric.buildActivity(RoamingAlertActivity::class.java, alert).setup().get()
        first.findViewById<Button>(R.id.btn_settings)!!.performClick()
        assertEquals("com.telvanex.xpsettings.Activity.DataRoamingActivity", shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)
        val second = Robolectric.buildActivity(RoamingAlertActivity::class.java, alert).setup().get()
        second.findViewById<Button>(R.id.btn_cancel)!!.performClick()
        assertTrue(second.isFinishing)
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun mainActivityOpensWithItsLayout() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.findViewById<Button>(R.id.btn_1)!!.performClick())
        assertNotNull(main.findViewById<TextView>(R.id.tv_content))
    }
}

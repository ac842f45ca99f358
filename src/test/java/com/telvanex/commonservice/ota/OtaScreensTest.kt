package com.telvanex.commonservice.ota

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.telvanex.commonservice.R
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.ui.activity.ForceUpdateActivity
import com.telvanex.commonservice.ui.activity.OtaCheckActivity
import com.telvanex.commonservice.ui.activity.OtaInstallOverNightActivity
import com.telvanex.commonservice.ui.fragment.OtaCheckLowBatteryFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckNeedWifiFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckSuccessFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckUpToDateFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckingFragment
import com.telvanex.commonservice.ui.fragment.OtaDownloadingFragment
import com.telvanex.commonservice.ui.fragment.OtaForceUpdateNotifyFragment
import com.telvanex.commonservice.ui.fragment.OtaReadyToInstallFragment
import com.telvanex.commonservice.ui.view.CircleProgressBar
import com.telvanex.commonservice.waitFor
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OtaScreensTest {
    private val app get() = OtaWatch.app
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun shown(c: ActivityController<out FragmentActivity>) = c.get().supportFragmentManager.findFragmentById(R.id.content)
    private fun <T : View> view(c: ActivityController<out FragmentActivity>, id: Int) = c.get().findViewById<T>(id)!!
    private fun click(c: ActivityController<out FragmentActivity>, id: Int) = view<View>(c, id).performClick()
    private fun close(c: ActivityController<out FragmentActivity>) = c.pause().stop().destroy()

    @After
    fun tearDown() = OtaWatch.tearDown()

    /**
     * A forced version (autodl 2) found at network up opens ForceUpdateActivity; once it is closed
     * a version found with no screen open is announced by notification. The check screen, opened
     * by the user, then shows each stage: up to date; checking, then low battery; the new version
     * with its number, the need for Wi-Fi, the download's progress, ready to install. "Later"
     * arms the night install and opens OtaInstallOverNightActivity.
     */
    @Test
    fun screensFollowTheUpdate() {
        val server = OtaWatch.setUp { autodl = 2 }
        waitFor("forced update") { shadowOf(app).peekNextStartedActivity()?.component?.className == ForceUpdateActivity::class.java.name }
        val force = Robolectric.buildActivity(ForceUpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor("notice") { shown(force) is OtaForceUpdateNotifyFragment }
        click(force, R.id.button_cancel)
        assertTrue(force.get().isFinishing)
        close(force)

        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        server.autodl = 0
        OtaManager.lastCheck -= 13 * 3600 * 1000L
        OtaWatch.alarms("com.telvanex.action.OTA_CHECK").single().operation!!.send()
        waitFor("notification") { notification != null }

        server.firmware = null
        var check = Robolectric.buildActivity(OtaCheckActivity::class.java).setup()
        assertNull(notification)
        waitFor("up to date") { server.checks.size == 3 && shown(check) is OtaCheckUpToDateFragment }
        close(check)

        OtaWatch.setBattery(20)
        server.firmware = OtaWatch.firmware
        server.holdChecks = CountDownLatch(1)
        check = Robolectric.buildActivity(OtaCheckActivity::class.java).setup()
        waitFor("checking") { shown(check) is OtaCheckingFragment }
        server.holdChecks!!.countDown()
        waitFor("low battery") { shown(check) is OtaCheckLowBatteryFragment }
        close(check)

        OtaWatch.setBattery(80)
        OtaWatch.wifiOff()
        server.cutAfter = 150_000
        check = Robolectric.buildActivity(OtaCheckActivity::class.java).setup()
        waitFor("new version") { shown(check) is OtaCheckSuccessFragment }
        assertEquals("Version W1.1", view<TextView>(check, R.id.version).text.toString())
        click(check, R.id.button_sure)
        waitFor("need Wi-Fi") { shown(check) is OtaCheckNeedWifiFragment }
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor("progress", 20000) { shown(check) is OtaDownloadingFragment && view<CircleProgressBar>(check, R.id.downing_progress).progress == 50 }
        assertEquals("50%", view<TextView>(check, R.id.tv_progress).text.toString())
        server.release()
        waitFor("ready to install", 30000) { shown(check) is OtaReadyToInstallFragment }
        click(check, R.id.btn_install_later)
        assertTrue(check.get().isFinishing)
        assertEquals(1, OtaWatch.alarms("com.telvanex.action.OTA").size)

        val night = Robolectric.buildActivity(OtaInstallOverNightActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(OtaInstallOverNightActivity::class.java.name, night.intent.component!!.className)
        click(night, R.id.button_ok)
        assertTrue(night.get().isFinishing)
    }
}

package com.telvanex.commonservice.ota

import android.app.NotificationManager
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.quatelix.ota.main.RsOtaManager
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaCheckTest {
    private val notifications get() = shadowOf(OtaWatch.app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = OtaWatch.tearDown()

    /**
     * Network up on a watch not yet activated: the check is made and turned down. Activation (push
     * 1040) checks again and finds the version, announced by the notification as no screen is
     * open. The OTA_CHECK alarm it arms checks again, but not within 12 hours.
     */
    @Test
    fun checkAtNetworkActivationAndAlarm() {
        val server = OtaWatch.setUp(activated = false) { autodl = 0 }
        waitFor("check at network up") { OtaWatch.alarms("com.telvanex.action.OTA_CHECK").isNotEmpty() }
        assertTrue(server.checks[0], server.checks[0].contains("\"devid\":\"IMEI:${TestWatch.IMEI}\""))
        assertNull(notifications.getNotification(1))

        TestWatch.init()
        TestWatch.cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 0)
        XpTopic("watch", AWSIotQos.QOS0).onMessage(AWSIotMessage("watch", AWSIotQos.QOS0, """{"data":{"xpEt":"1040","xpPushId":"p1"}}"""))
        waitFor("check after activation", 20000) { notifications.getNotification(1) != null }
        assertEquals(2, server.checks.size)
        assertEquals("W1.1", RsOtaManager.getInstance().updateEntity.version)
        assertTrue(server.downloads.isEmpty())

        val alarm = OtaWatch.alarms("com.telvanex.action.OTA_CHECK").single()
        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertEquals(2, server.checks.size)
        OtaManager.lastCheck -= 13 * 3600 * 1000L
        alarm.operation!!.send()
        waitFor("check at the alarm") { server.checks.size == 3 }
    }
}

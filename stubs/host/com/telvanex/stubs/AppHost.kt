// The start command's host: Robolectric stands in for the watch, and the stand-ins of stubs/host for
// the cloud, the broker and the ROM's providers. Run: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package com.telvanex.stubs

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.TestWatch
import com.telvanex.stubs.broker.BrokerStandIn
import com.telvanex.stubs.ota.OtaStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Creates BaseApplication as Android would, sets the device's IMEI, brings Wi-Fi up, sends
 * BOOT_COMPLETED and sets the clock (TIME_SET), then steps the main looper for -Dhost.seconds (60) while the app logs what it does.
 * -Dhost.data=FILE loads the cloud's data (CloudStandIn.load: contacts, alarms, status …);
 * -Dhost.push=1510,1040 publishes those events to the watch's topic once it has subscribed.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val broker = BrokerStandIn().start()
        // config.xml's check and report addresses; it offers no firmware unless given one
        val ota = OtaStandIn(18090).start()
        val cloud = TestWatch.setUp()
        System.getProperty("host.data")?.let { cloud.load(File(it).readText()) }
        println("host: cloud at ${cloud.initUrl}, broker on 127.0.0.1:${broker.port}")
        val app = BaseApplication.getGlobalContext()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The watch boots with its clock at 1970; network time then sets it, as here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.packageName))

        val pushes = System.getProperty("host.push", "").split(",").filter { it.isNotBlank() }.toMutableList()
        val end = System.currentTimeMillis() + 1000L * System.getProperty("host.seconds", "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val topic = BaseApplication.iotConfig.topic
            if (pushes.isNotEmpty() && topic != null && broker.subscriptions.values.any { topic in it }) {
                val code = pushes.removeAt(0).trim().toInt()
                println("host: push $code to $topic")
                broker.push(topic, code)
            }
            Thread.sleep(100)
        }
        println("host: requests the cloud answered: " + cloud.received.map { "${it.path} ${it.code}" })
        TestWatch.tearDown()
        broker.stop()
        ota.close()
    }
}

/*
 * Runs init against a local BrokerStandIn and checks that the watch connects, subscribes to
 * watch/<IMEI> and opens a single push session. A 1510 push from the broker is acked on arrival
 * and its value lands in the xcoin setting. A 1250 push sends a second init, which subscribes
 * again while pushes keep arriving and no new session is opened.
 */
package com.telvanex.commonservice.mqtt

import android.provider.Settings
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.broker.BrokerStandIn
import com.telvanex.stubs.cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Init → AwsIotManager.connect against the broker stand-in, and pushes from there to the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class MqttConnectTest {
    private lateinit var cloud: CloudStandIn
    private lateinit var broker: BrokerStandIn
    private val coin get() = Settings.Global.getInt(TestWatch.app.contentResolver, "xcoin", 0)

    @Before fun setUp() {
        cloud = TestWatch.setUp()
        // Started before init, so the connect has a broker to reach.
        broker = BrokerStandIn().start()
    }

    @After fun tearDown() {
        broker.stop()
        TestWatch.tearDown()
    }

    @Test fun initConnectsSubscribesAndPushesRunOnTheWatch() {
        TestWatch.init()
        val topic = "watch/${TestWatch.IMEI}"
        waitFor("subscribed", 20000) { broker.subscriptions[TestWatch.IMEI]?.contains(topic) == true }
        assertTrue(TestWatch.IMEI in broker.connected)
        waitFor("new session") { cloud.bodies("/v2/fcm/session/new").size == 1 }

        cloud.coin = 5
        val pushId = broker.push(topic, 1510, data = mapOf("xpCb" to "cb"))
        waitFor("arrival acked") { cloud.received.any { it.path == "/v2/fcm/watch/arrival" && it.pushId == pushId } }
        waitFor("coin") { coin == 5 }

        // 1250: init again, which reconnects and subscribes again; pushes keep arriving, no new session
        broker.subscriptions.clear()
        broker.push(topic, 1250)
        waitFor("subscribed again", 20000) { broker.subscriptions[TestWatch.IMEI]?.contains(topic) == true }
        // One init from TestWatch.init and one from the 1250 push.
        assertEquals(2, cloud.received.count { it.path == "/v2/init" })
        cloud.coin = 6
        broker.push(topic, 1510)
        waitFor("coin after re-init") { coin == 6 }
        // Still one session: the new init reused the session opened the first time.
        assertEquals(1, cloud.bodies("/v2/fcm/session/new").size)
    }
}

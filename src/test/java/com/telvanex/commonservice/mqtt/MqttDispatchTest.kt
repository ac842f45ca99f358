package com.telvanex.commonservice.mqtt

import android.provider.Settings
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XpTopic's dispatch, driven with payloads as the broker hands them to the subscription. */
@RunWith(RobolectricTestRunner::class)
class MqttDispatchTest {
    private lateinit var cloud: CloudStandIn
    private val resolver get() = TestWatch.app.contentResolver

    @Before fun setUp() {
        cloud = TestWatch.setUp()
        cloud.iotClientId = "" // no broker here: init leaves MQTT alone
        TestWatch.init()
    }

    @After fun tearDown() = TestWatch.tearDown()

    private fun dispatch(code: Int, data: Map<String, Any?> = emptyMap()) = TestWatch.push(code, "p$code", data)

    private fun sent(path: String, pushId: String?, body: String = "") =
        cloud.received.any { it.path == path && it.pushId == pushId && body in it.body }

    /** The handler of [code] called [path] with its push id (or, where the call has no H-Push-ID, acked that push's result). */
    private fun ran(code: Int, path: String) = sent(path, "p$code") ||
        path in noPushIdHeader && sent(path, null) && sent("/v2/fcm/result", "p$code")
    private val noPushIdHeader = listOf("/v2/watch/wifi/get", "/v2/watch/temperature/threshold/get")

    /** The codes no other test drives end to end. */
    @Test fun everyCodeReachesItsHandler() {
        WatchStateChangeImpl.watchBaseInfo.activated = true
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 0)
        cloud.wifi = listOf(mapOf("id" to "1", "ssid" to "home", "password" to "pw", "security_type" to "wpa"))
        Settings.Global.putInt(resolver, "powerSavingMode", 3)

        // Handlers calling the API with the push id
        val paths = mapOf(
            1050 to "/v2/location/tracking/status", 1060 to "/v2/contact/list", 1230 to "/v2/mode/power/saving/info",
            1240 to "/v2/apn/data", 1290 to "/v2/watch/wifi/get", 1300 to "/v2/watch/status/info",
            1310 to "/v2/watch/network/status/set", 1330 to "/v2/watch/temperature/threshold/get",
            1360 to "/v2/etc/watch/firmware/version", 1550 to "/v2/etc/watch/model/set",
        )
        (paths.keys + listOf(1040, 1070)).forEach { dispatch(it) }
        paths.forEach { (code, path) -> waitFor("$code → $path") { ran(code, path) } }
        // 1230 reports the power-saving mode the watch is in
        assertTrue(sent("/v2/mode/power/saving/info", "p1230", "\"mode\":3"))

        // ... and those without push id
        waitFor("1040 status") { sent("/v2/watch/status/get", null) }
        waitFor("1070 power on") { sent("/v2/watch/power/set", null, "\"power\":true") }
    }

    @Test fun codesOutsideTheTableAndOnAWatchNotActivatedAreIgnored() {
        dispatch(9999, mapOf("xpCb" to "cb"))
        listOf(1060, 1070, 1120).forEach { dispatch(it) }
        dispatch(1310)
        waitFor("1310 after them") { sent("/v2/fcm/result", "p1310") }
        waitFor("9999 acked") { sent("/v2/fcm/watch/arrival", "p9999") }
        Thread.sleep(500)
        assertEquals(listOf("/v2/fcm/watch/arrival"), cloud.received.filter { it.pushId == "p9999" }.map { it.path })
        assertEquals(emptyList<String>(), cloud.received.map { it.path }
            .filter { it in listOf("/v2/contact/list", "/v2/watch/power/set", "/v2/watch/factory/reset") })
    }

    @Test fun anEmptyWifiListIsSkippedWithoutACrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            dispatch(1290) // the cloud holds no Wi-Fi for the watch
            waitFor("1290 → /v2/watch/wifi/get") { ran(1290, "/v2/watch/wifi/get") }
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}

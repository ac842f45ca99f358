package com.telvanex.commonservice.mqtt

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.database.ChatDbDbEntity
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.utils.SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    private val noPushIdHeader = listOf("/v2/battery/percent", "/v2/watch/wifi/get", "/v2/watch/temperature/threshold/get")

    @Test fun everyCodeReachesItsHandler() {
        WatchStateChangeImpl.watchBaseInfo.activated = true
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 0)
        cloud.wifi = listOf(mapOf("id" to "1", "ssid" to "home", "password" to "pw", "security_type" to "wpa"))
        cloud.coin = 7
        Settings.Global.putInt(resolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 1)
        DatabaseManager.insertChatMsg(ChatDbDbEntity(msgId = "m1170"))

        // Position: each code sets the push and the mode it runs in
        dispatch(1000)
        assertEquals("p1000", Position.mPushId)
        dispatch(1020)
        waitFor("1020 tracking") { Position.mPushId == "p1020" }
        dispatch(1030)
        waitFor("1030 stop") { Position.mPushId == "p1030" && Position.mPositionMode == Position.MODE_UNKNOWN }

        // Handlers calling the API with the push id
        val paths = mapOf(
            1050 to "/v2/location/tracking/status", 1060 to "/v2/contact/list", 1100 to "/v2/alarm/list",
            1110 to "/v2/silent/list", 1120 to "/v2/watch/factory/reset", 1150 to "/v2/chat/msg",
            1160 to "/v2/chat/msg/state", 1220 to "/v2/mode/power/saving/get", 1230 to "/v2/mode/power/saving/info",
            1240 to "/v2/apn/data", 1250 to "/v2/init", 1260 to "/v2/step/count", 1280 to "/v2/battery/percent",
            1290 to "/v2/watch/wifi/get", 1300 to "/v2/watch/status/info", 1310 to "/v2/watch/network/status/set",
            1330 to "/v2/watch/temperature/threshold/get", 1360 to "/v2/etc/watch/firmware/version",
            1500 to "/v2/content/get", 1510 to "/v2/etc/coin/count", 1550 to "/v2/etc/watch/model/set",
        )
        val extra = mapOf(1150 to mapOf("msgId" to "m1150"), 1160 to mapOf("msgIds" to listOf("m1")),
            1170 to mapOf("msgIds" to listOf("m1170")), 1500 to mapOf("cid" to "c1"))
        (paths.keys + listOf(1040, 1070, 1080, 1090, 1170)).forEach { dispatch(it, extra[it].orEmpty()) }
        paths.forEach { (code, path) -> waitFor("$code → $path") { ran(code, path) } }

        // ... and those without push id, the power and chat ones by their effect
        waitFor("1040 status") { sent("/v2/watch/status/get", null) }
        waitFor("1070 power on") { sent("/v2/watch/power/set", null, "\"power\":true") }
        waitFor("1080 power off") { sent("/v2/watch/power/set", null, "\"power\":false") }
        assertEquals(0, Settings.Global.getInt(resolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG))
        val pm = TestWatch.app.getSystemService(Context.POWER_SERVICE) as PowerManager
        waitFor("1090 reboot") { shadowOf(pm).rebootReasons == listOf("userrequested") }
        waitFor("1120 reset") { shadowOf(TestWatch.app).broadcastIntents.any { it.action == "android.intent.action.MASTER_CLEAR_NOTIFICATION" } }
        assertEquals(null, DatabaseManager.queryChatMsgByMsgId("m1170"))
        waitFor("1510 coin") { Settings.Global.getInt(resolver, "xcoin", 0) == 7 }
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
}

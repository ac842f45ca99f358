package com.telvanex.commonservice.state

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import android.os.RecoverySystem
import android.provider.Settings
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.google.gson.Gson
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.ApnManager
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.mqtt.AwsIotManager
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.utils.AESUtil
import com.telvanex.commonservice.utils.Md5Util
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.broker.BrokerStandIn
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

/** The device's own calls, each with the cloud paths received before it. */
object DeviceCalls : CopyOnWriteArrayList<Pair<String, List<String>>>() {
    fun record(call: String) = add(call to TestWatch.cloud.received.map { it.path })
}

/** Robolectric's PowerManager, recording reboot and the hidden shutdown as the device's calls. */
@Implements(PowerManager::class)
class ShadowPowerOff : ShadowPowerManager() {
    @Implementation override fun reboot(reason: String?) { DeviceCalls.record("reboot $reason"); super.reboot(reason) }
    @Implementation fun shutdown(confirm: Boolean, reason: String?, wait: Boolean) { DeviceCalls.record("shutdown $reason") }
}

/** RecoverySystem has no Robolectric shadow: the wipe is recorded instead of run. */
@Implements(RecoverySystem::class)
class ShadowRecovery {
    companion object {
        @JvmStatic @Implementation fun rebootWipeUserData(context: Context) { DeviceCalls.record("wipe") }
    }
}

/** Power (reboot, shutdown, factory reset), user change or deactivation → reset, and the APN SMS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPowerOff::class, ShadowRecovery::class])
class DeviceTest {
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud

    @Before fun setUp() {
        DeviceCalls.clear()
        TestWatch.setUp()
        TestWatch.init()
        WatchStateChangeImpl.watchBaseInfo.activated = true
        WatchStateChangeImpl.watchBaseInfo.userId = ""
    }

    @After fun tearDown() = TestWatch.tearDown()

    private fun push(xpEt: Int) =
        XpTopic("t", AWSIotQos.QOS0).onMessage(AWSIotMessage("t", AWSIotQos.QOS0, BrokerStandIn.pushJson(xpEt)))

    /** Waits for the device call and returns the cloud paths received before it. */
    private fun deviceCall(call: String): List<String> {
        waitFor(call, 20000) { DeviceCalls.any { it.first == call } }
        return DeviceCalls.single { it.first == call }.second.also { DeviceCalls.clear() }
    }

    @Test
    fun rebootAndShutdownTellTheServerThenCloseMqtt() {
        AwsIotManager.isDisconnected = false
        push(1090)
        assertTrue(deviceCall("reboot userrequested").contains("/v2/watch/power/set"))
        waitFor("MQTT closed") { AwsIotManager.isDisconnected }
        assertEquals(listOf("userrequested"), shadowOf(app.getSystemService(PowerManager::class.java)).rebootReasons)

        AwsIotManager.isDisconnected = false
        Settings.Global.putInt(app.contentResolver, "xp_weak_signal_flag", 1)
        push(1080)
        assertTrue(deviceCall("shutdown userrequested").count { it == "/v2/watch/power/set" } == 2)
        waitFor("MQTT closed") { AwsIotManager.isDisconnected }
        assertEquals(listOf("{\"power\":false}", "{\"power\":false}"), cloud.bodies("/v2/watch/power/set"))
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "xp_weak_signal_flag"))
    }

    @Test
    fun resetPushAndE100015AnswerTellTheServerThenWipe() {
        push(1120)
        assertTrue(deviceCall("wipe").contains("/v2/watch/factory/reset"))

        // Any answer E100015 (here the status fetch of push 1040) resets the watch.
        val inner = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.requestUrl!!.encodedPath != "/v2/watch/status/get") inner.dispatch(request)
                else MockResponse().setBody("{\"ckTid\":\"1\",\"ckError\":\"E100015\",\"ckMessage\":\"unbound\"}")
        }
        push(1040)
        assertEquals(2, deviceCall("wipe").count { it == "/v2/watch/factory/reset" })
    }

    @Test
    fun userChangeOrDeactivationReportsInactiveAndResets() {
        WatchStateChangeImpl.watchBaseInfo.userId = "u1"
        cloud.status = mapOf("id" to "u2", "status" to true, "sim" to 0)
        push(1040)
        assertTrue(deviceCall("wipe").contains("/v2/watch/status/info"))
        cloud.status = mapOf("id" to "u2", "status" to false, "sim" to 0)
        push(1040)
        deviceCall("wipe")
        assertEquals(listOf("{\"status\":false}", "{\"status\":false}"), cloud.bodies("/v2/watch/status/info"))
    }

    @Test
    fun apnSmsPiecesAreJoinedDecodedAndWritten() {
        val fields = listOf("Telvanex", "234", "15", "tx.apn", "user", "pw", "", "", "", "", "", "", "1", "default,supl", "IPV4V6", "IP", "0")
        // The app's own RC4 routine (RC4 encrypts as it decrypts), keyed as rc4decrypt keys it: with the
        // tree's placeholder key, the only key there is.
        val rc4 = AESUtil::class.java.getDeclaredMethod("rc4", String::class.java, String::class.java).apply { isAccessible = true }
        val plain = Base64.getEncoder().encodeToString(fields.joinToString("|").toByteArray())
        val cipher = Base64.getEncoder().encodeToString(rc4.invoke(AESUtil, Md5Util.md5("RC4_KEY_PLACEHOLDER"), plain) as ByteArray)
        // Two SMS: "<prefix>#<base64 of {id, pkg i/n, data}>" and two closing characters, which the code drops.
        val sms = cipher.chunked((cipher.length + 1) / 2).mapIndexed { i, part ->
            "APN#" + Base64.getEncoder().encodeToString(Gson().toJson(mapOf("id" to "a1", "pkg" to "${i + 1}/2", "data" to part)).toByteArray()) + "##"
        }
        val carriers = Uri.parse("content://telephony/carriers")
        ApnManager.handleApnSms(sms[1], "base64")
        assertEquals(0, app.contentResolver.query(carriers, null, null, null, null)!!.use { it.count })
        ApnManager.handleApnSms(sms[0], "base64")

        val row = app.contentResolver.query(carriers, null, null, null, null)!!.use { c ->
            c.moveToFirst(); (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } }
        assertEquals(listOf("Telvanex", "234", "15", "tx.apn", "user", "default,supl", "IP", "0"),
            listOf("name", "mcc", "mnc", "apn", "user", "type", "roaming_protocol", "bearer").map { row[it] })
        val apnIds = app.contentResolver.query(Uri.parse("content://com.telvanex.WatchCommonProvider/apn"), null, null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
        assertEquals(listOf(row["_id"]), apnIds)
    }
}

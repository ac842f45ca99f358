package com.telvanex.commonservice.state

import android.content.*
import android.net.*
import android.os.*
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.TextView
import com.amazonaws.services.iot.client.*
import com.google.gson.Gson
import com.telvanex.commonservice.*
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.http.ContactInfo
import com.telvanex.commonservice.modules.*
import com.telvanex.commonservice.modules.mqtt.*
import com.telvanex.commonservice.ui.activity.RoamingAlertActivity
import com.telvanex.commonservice.utils.*
import com.telvanex.stubs.broker.BrokerStandIn
import java.io.File
import java.util.Base64
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowPowerManager

/** The device's calls, each with the cloud paths received before it. */
val deviceCalls = java.util.concurrent.CopyOnWriteArrayList<Pair<String, List<String>>>()
fun record(call: String) = deviceCalls.add(call to TestWatch.cloud.received.map { it.path })

@Implements(PowerManager::class)
class ShadowPowerOff : ShadowPowerManager() {
    @Implementation override fun reboot(reason: String?) { record("reboot"); super.reboot(reason) }
    @Implementation fun shutdown(confirm: Boolean, reason: String?, wait: Boolean) { record("shutdown") }
}

/** RecoverySystem has no Robolectric shadow. */
@Implements(RecoverySystem::class)
class ShadowRecovery { companion object { @JvmStatic @Implementation fun rebootWipeUserData(c: Context) { record("wipe") } } }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPowerOff::class, ShadowRecovery::class])
class StateTest {
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud
    private val tm get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val common = "content://com.telvanex.WatchCommonProvider"
    private val carriers = "content://telephony/carriers"

    @Before fun setUp() {
        deviceCalls.clear()
        WatchStateChangeImpl.watchBaseInfo.apply { inited = false; bootCompleted = false; networkType = NetworkType.NETWORK_NO; activated = false; userId = "" }
        TestWatch.setUp()
    }
    @After fun tearDown() = TestWatch.tearDown()

    private fun column(uri: String, col: String) = app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(col)) } }
    private fun global(name: String) = Settings.Global.getString(app.contentResolver, name)
    private fun push(xpEt: Int) = XpTopic("t", AWSIotQos.QOS0).onMessage(AWSIotMessage("t", AWSIotQos.QOS0, BrokerStandIn.pushJson(xpEt)))
    private fun activated() = TestWatch.init().also { WatchStateChangeImpl.watchBaseInfo.activated = true }

    /** The cloud paths received before the device call the push leads to. */
    private fun deviceCall(xpEt: Int, call: String): List<String> {
        push(xpEt)
        waitFor(call, 20000) { deviceCalls.any { it.first == call } }
        return deviceCalls.single().second.also { deviceCalls.clear() }
    }

    @Test
    fun bootActivationReportsAndNetwork() {
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 1)
        cloud.contacts = listOf(ContactInfo("c1", "p1", "Mum", "", "5550100", "44", "1", "1"))
        cloud.powerSavingMode = 2
        tm.setSimSerialNumber("894400001")
        // The clock is set (the status fetch waits for a year past 1970), then the watch boots.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("the reports", 30000) { listOf("watch/temperature/threshold/get", "alarm/list", "silent/list").all { cloud.bodies("/v2/$it").isNotEmpty() } }
        assertEquals(List(11) { "watchface_local_$it" }, column("$common/content/2", "title"))
        assertEquals(listOf("1", "u1", "1", "2"), listOf("active_status", "user_id", "sim_type", "powerSavingMode").map(::global))
        assertEquals(listOf("Mum"), column("content://com.telvanex.WatchContactProvider/contact", "name"))
        assertEquals(listOf("{\"status\":true}", "{\"power\":true}", "{\"ICCID\":\"894400001\"}"),
            listOf("status/info", "power/set", "updateSIM").map { cloud.bodies("/v2/watch/$it").single() })

        // Down, then up on Wi-Fi: a pending music download is fetched.
        app.contentResolver.insert(Uri.parse("$common/music"), ContentValues().apply {
            put("url", cloud.fileUrl(cloud.putFile("a.mp3", ByteArray(2048)))); put("path", "0"); put("name", "a.mp3") })
        TestWatch.setNetwork(null)
        assertEquals("1", global("xp_weak_signal_flag"))
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals("0", global("xp_weak_signal_flag"))
        waitFor("the pending music", 20000) { column("$common/music", "path").single() != "0" }
        assertEquals(2048L, File(column("$common/music", "path").single()!!).length())
    }

    @Test
    fun roamingJustBegun() {
        Settings.Global.putInt(app.contentResolver, "data_roaming", 1)
        tm.apply { setSimCountryIso("gb"); setNetworkCountryIso("fr") }
        TestWatch.setNetwork(null)
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        assertEquals("0", global("data_roaming"))
        val alert = shadowOf(app).nextStartedActivity
        for ((button, opens) in listOf(R.id.btn_settings to "com.telvanex.xpsettings.Activity.DataRoamingActivity", R.id.btn_cancel to null)) {
            val screen = Robolectric.buildActivity(RoamingAlertActivity::class.java, alert).setup().get()
            screen.findViewById<TextView>(button)!!.performClick()
            assertTrue(screen.isFinishing)
            assertEquals(opens, shadowOf(screen).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun powerOffAndResetTellTheServerFirst() {
        activated()
        assertTrue(deviceCall(1090, "reboot").contains("/v2/watch/power/set"))
        assertTrue(deviceCall(1080, "shutdown").contains("/v2/watch/power/set"))
        assertEquals(List(2) { "{\"power\":false}" }, cloud.bodies("/v2/watch/power/set"))
        assertTrue(deviceCall(1120, "wipe").contains("/v2/watch/factory/reset"))
        // Any answer E100015 (here to push 1040's status fetch) resets the watch too.
        val inner = cloud.mockWebServer.dispatcher
        cloud.mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (!request.path!!.startsWith("/v2/watch/status/get")) inner.dispatch(request)
                else MockResponse().setBody("{\"ckTid\":\"1\",\"ckError\":\"E100015\",\"ckMessage\":\"unbound\"}")
        }
        assertEquals(2, deviceCall(1040, "wipe").count { it == "/v2/watch/factory/reset" })
    }

    @Test
    fun userChangeOrDeactivationResets() {
        activated()
        WatchStateChangeImpl.watchBaseInfo.userId = "u1"
        for (active in listOf(true, false)) {
            cloud.status = mapOf("id" to "u2", "status" to active, "sim" to 0)
            assertTrue(deviceCall(1040, "wipe").contains("/v2/watch/status/info"))
        }
        assertEquals(List(2) { "{\"status\":false}" }, cloud.bodies("/v2/watch/status/info"))
    }

    @Test
    fun apnSms() {
        // No encryption in the tree: the app's own RC4 (it encrypts as it decrypts) with rc4decrypt's placeholder key.
        val rc4 = AESUtil::class.java.getDeclaredMethod("rc4", String::class.java, String::class.java).apply { isAccessible = true }
        val b64 = Base64.getEncoder()
        val plain = b64.encodeToString("Telvanex|234|15|tx.apn|user|pw||||||||default|IPV4V6|IP|0".toByteArray())
        val cipher = b64.encodeToString(rc4.invoke(AESUtil, Md5Util.md5("RC4_KEY_PLACEHOLDER"), plain) as ByteArray)
        // "<prefix>#<base64 of {id, pkg i/n, data}>" and two closing characters, which the code drops.
        val sms = cipher.chunked((cipher.length + 1) / 2).mapIndexed { i, part ->
            "APN#" + b64.encodeToString(Gson().toJson(mapOf("id" to "a1", "pkg" to "${i + 1}/2", "data" to part)).toByteArray()) + "##" }
        ApnManager.handleApnSms(sms[1], "base64")
        assertEquals(0, column(carriers, "_id").size)
        ApnManager.handleApnSms(sms[0], "base64")
        assertEquals("Telvanex 234 15 tx.apn user default IP 0",
            listOf("name", "mcc", "mnc", "apn", "user", "type", "roaming_protocol", "bearer").joinToString(" ") { column(carriers, it).single()!! })
        assertEquals(column(carriers, "_id"), column("$common/apn", "_id"))
    }
}

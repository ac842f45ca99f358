package com.telvanex.commonservice.alarm

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.TestWatch.app
import com.telvanex.commonservice.ui.activity.SosActivity
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SosAndCallLogTest {
    private lateinit var cloud: CloudStandIn
    private val phone get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val started get() = shadowOf(app).nextStartedActivity
    /** sos_status; the test writes it as the dialer does. */
    private var sosStatus: Int
        get() = Settings.Global.getInt(app.contentResolver, "sos_status", -1)
        set(value) { Settings.Global.putInt(app.contentResolver, "sos_status", value); idle() }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) { app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras)); idle() }
    private fun sos() = broadcast("com.telvanex.call.sos")
    private fun reports() = cloud.bodies("/v2/etc/sos").map { JSONObject(it).run { getInt("state") to getString("guardianId") } }
    private fun contact(userId: String, number: String, type: String = "1") =
        row("WatchContactProvider/contact", "id" to "c-$userId", "userId" to userId, "phoneNumber" to number, "countryPN" to "44", "type" to type)

    @Before
    fun setUp() {
        cloud = TestWatch.setUp()
        TestWatch.init()
        phone.setSimState(TelephonyManager.SIM_STATE_READY)
        phone.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        contact("friend", "7700900009", "2")
    }

    @After fun tearDown() = TestWatch.tearDown()

    /** The started SosActivity through its countdown (4 s, then 1 s); finished, then destroyed. */
    private fun countdown(intent: Intent, during: SosActivity.() -> Unit = {}) {
        assertEquals(SosActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(SosActivity::class.java, intent).setup()
        screen.get().during()
        idle(6)
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    @Test
    fun sosCallsFirstGuardianThenSecondOnNoAnswer() {
        contact("mum", "7700900001")
        contact("dad", "7700900002")
        sos()
        assertEquals(1, sosStatus)
        countdown(started)
        val call = started
        assertEquals(Intent.ACTION_CALL_PRIVILEGED to "tel:+447700900001", call.action to call.dataString)
        waitFor("the first call reported") { reports() == listOf(1 to "mum") }

        // No answer: hung up after 60 s, the dialer writes 0; the second guardian is called.
        idle(60)
        sosStatus = 0
        assertEquals("tel:+447700900002", started.dataString)
        assertEquals(1, sosStatus)
        waitFor("the second call reported") { reports().toSet() == setOf(1 to "mum", 3 to "mum", 1 to "dad") }

        // Answered, then ended.
        sosStatus = 2
        waitFor("the answer reported") { reports().size == 4 }
        assertEquals(2 to "dad", reports().last())
        sosStatus = 0
        idle(60)
        assertEquals(0, sosStatus)
        assertNull(started)
    }

    @Test
    fun sosRefusedCancelledAndEndedWithoutGuardian() {
        // Refused without a ready SIM, and under the charging lock.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        sos()
        phone.setSimState(TelephonyManager.SIM_STATE_READY)
        Settings.Global.putInt(app.contentResolver, "disable_status", 1)
        sos()
        assertNull(started)
        Settings.Global.putInt(app.contentResolver, "disable_status", 0)

        // Refused while one runs; with no guardian that one ends by itself.
        sos()
        val first = started
        sos()
        assertNull(started)
        countdown(first)
        assertNull(started)
        assertEquals(0, sosStatus)

        // The next one starts; releasing the power key cancels it.
        sos()
        countdown(started) { onKeyUp(KeyEvent.KEYCODE_POWER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER)) }
        assertNull(started)
        assertEquals(0, sosStatus)
        assertEquals(emptyList<Any>(), reports())
        // Two SOS runs, one observer of sos_status.
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(Settings.Global.getUriFor("sos_status")).size)
    }

    @Test
    fun callLogReported() {
        contact("mum", "7700900001")
        phone.setLine1Number("7700900123")
        phone.setSimCountryIso("gb")
        broadcast("com.telvanex.call_log") { putExtra("incomingNumber", "+447700900001"); putExtra("reject_reason", 41) }
        broadcast("com.telvanex.call_log") { putExtra("incomingNumber", "0123456789") }
        waitFor("both calls logged") { cloud.bodies("/v2/call/log").size == 2 }
        val logs = cloud.bodies("/v2/call/log").map { JSONObject(it).run { listOf(get("type"), get("caller"), get("callee")) } }
        assertEquals(setOf(listOf(41, "mum", "+447700900123"), listOf(40, "0123456789", "+447700900123")), logs.toSet())
    }
}

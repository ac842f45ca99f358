package com.telvanex.commonservice.state

import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.http.ContactInfo
import com.telvanex.commonservice.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boot → status fetch → activation, the reports after init, and the network going down and up. */
@RunWith(RobolectricTestRunner::class)
class WatchStateTest {
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud
    private val common = "content://com.telvanex.WatchCommonProvider"

    @Before fun setUp() { TestWatch.setUp() }
    @After fun tearDown() = TestWatch.tearDown()

    private fun column(uri: String, col: String): List<String?> = app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(col)) } }
    private fun global(name: String) = Settings.Global.getString(app.contentResolver, name)

    @Test
    fun bootActivatesReportsAndFollowsTheNetwork() {
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 1)
        cloud.contacts = listOf(ContactInfo("c1", "p1", "Mum", "", "5550100", "44", "1", "1"))
        cloud.powerSavingMode = 2
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimSerialNumber("8944000000000000001")
        // The watch's clock is set (the status fetch waits for a year past 1970), then it boots.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))

        waitFor("the reports after activation", 30000) {
            cloud.bodies("/v2/watch/temperature/threshold/get").isNotEmpty() && cloud.bodies("/v2/alarm/list").isNotEmpty() &&
                cloud.bodies("/v2/silent/list").isNotEmpty() && global("powerSavingMode") != null
        }
        assertEquals(List(11) { "watchface_local_$it" }, column("$common/content/2", "title"))
        assertEquals(listOf("1", "u1", "1", "2"), listOf("active_status", "user_id", "sim_type", "powerSavingMode").map(::global))
        assertEquals(listOf("Mum"), column("content://com.telvanex.WatchContactProvider/contact", "name"))
        assertEquals(listOf("{\"status\":true}"), cloud.bodies("/v2/watch/status/info"))
        assertEquals(listOf("{\"power\":true}"), cloud.bodies("/v2/watch/power/set"))
        assertEquals(listOf("{\"ICCID\":\"8944000000000000001\"}"), cloud.bodies("/v2/watch/updateSIM"))

        // Down: the weak-signal flag. Up on Wi-Fi: flag cleared, a music download left pending is fetched.
        val url = cloud.fileUrl(cloud.putFile("song.mp3", ByteArray(2048) { 7 }))
        app.contentResolver.insert(Uri.parse("$common/music"), ContentValues().apply { put("url", url); put("path", "0"); put("name", "song.mp3") })
        TestWatch.setNetwork(null)
        assertEquals("1", global("xp_weak_signal_flag"))
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals("0", global("xp_weak_signal_flag"))
        waitFor("the pending music", 20000) { column("$common/music", "path").single() != "0" }
        assertEquals(2048L, File(column("$common/music", "path").single()!!).length())
    }
}

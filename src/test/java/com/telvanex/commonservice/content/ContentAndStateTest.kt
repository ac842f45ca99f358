/*
 * Robolectric tests that drive the watch service through pushes from the mock cloud. They check
 * the results in content providers, Settings.Global, notifications, started activities and the
 * request bodies the cloud recorded. Each test starts with the shared call list cleared, the watch
 * set up and initialised, its base info marked activated, a launcher on top and 100 MiB free. The
 * helpers cover offering a content item, marking its row as another app would, and waiting for the
 * download-result report. The PowerManager and RecoverySystem shadows record reboot, shutdown and
 * wipe into deviceCalls, together with the cloud paths seen by then, so a test can check which
 * requests went out before the device acted.
 */
package com.telvanex.commonservice.content

import com.telvanex.commonservice.TestWatch
import android.app.ActivityManager
import android.app.NotificationManager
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
import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.model.http.ContactInfo
import com.telvanex.commonservice.modules.*
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.BaseContentManager
import com.telvanex.commonservice.ui.activity.*
import com.telvanex.stubs.cloud.CloudStandIn
import java.io.*
import java.util.Base64
import java.util.concurrent.*
import java.util.zip.*
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Issue 11's jobs: content offers, dialogs, screens, watch state, roaming, power, APN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPowerOff::class, ShadowRecovery::class])
class ContentAndStateTest {
    // A custom getter, so each access reads TestWatch again instead of keeping the instance held
    // when the test object was built.
    private val app get() = TestWatch.app
    private val cloud get() = TestWatch.cloud
    private val common = "content://com.telvanex.WatchCommonProvider"
    // Every content row is queried through this table, whatever its type; the watchface row w1 is
    // read here too.
    private val rows = Uri.parse("$common/ringtones")
    private val carriers = "content://telephony/carriers"
    // The notification ids checked in these tests are 6 for a default offer and 7 for a watchface
    // offer.
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        // Cleared before setUp, so calls recorded by an earlier test can never satisfy this test's
        // single() check in deviceCall.
        deviceCalls.clear()
        TestWatch.setUp()
        TestWatch.init()
        WatchStateChangeImpl.watchBaseInfo.apply { activated = true; userId = "" }
        onTop("launcher")
        // 100 shl 20 is 104857600 bytes, which freeSpace turns into 25600 blocks.
        freeSpace(100 shl 20)
    }
    @After fun tearDown() = TestWatch.tearDown()

    // Replaces the running-task list with one task whose top activity has class cls; the package
    // "x" is never checked.
    private fun onTop(cls: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("x", cls) }))
    // Converts bytes into 4096-byte blocks and registers the same count as total, free and
    // available; for example, 30 shl 20 gives 7680 blocks.
    private fun freeSpace(bytes: Int) = (bytes / 4096).let { ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), it, it, it) }
    private fun push(xpEt: Int, data: Map<String, Any?> = emptyMap()) =
        TestWatch.push(xpEt, data = data)

    /** Pushes the offer (title = cid); then waits for the row and its notification, if one is named. */
    private fun offer(cid: String, type: String = "Ringtone", bytes: ByteArray = ByteArray(9), notification: Int? = 6) {
        // Clearing first means the wait below can only be met by a notification raised for this
        // offer.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // The cloud keeps the metadata under the cid and serves the file from its own URL; the
        // push below carries only the cid, so the app must fetch these details.
        cloud.contents[cid] = mapOf("cid" to cid, "title" to cid, "contentType" to type, "size" to bytes.size, "url" to cloud.fileUrl(cloud.putFile(cid, bytes)))
        push(1500, mapOf("cid" to cid))
        // Passing a null notification skips the wait; tests do this for offers the app is expected
        // to ignore.
        if (notification != null) waitFor(cid) { row(cid) != null && nm.getNotification(notification) != null }
    }

    // Returns "status reason", for example "4 0", or null when no row has this cid.
    private fun row(cid: String) = app.contentResolver.query(rows, null, "cid = ?", arrayOf(cid), null)!!
        .use { if (it.moveToFirst()) it.getString(it.getColumnIndex("status")) + " " + it.getString(it.getColumnIndex("reason")) else null }
    /** The owner app (settings, launcher) marks a row, once the app has seen the earlier changes. */
    private fun setStatus(cid: String, status: String) = shadowOf(Looper.getMainLooper()).idle().also {
        // Tests use this provider update, with status "1", as the step that starts the download.
        app.contentResolver.update(rows, ContentValues().apply { put("status", status) }, "cid = ?", arrayOf(cid)) }
    private fun reported(cid: String, status: String, timeoutMs: Long = 20000) {
        // Each call re-reads the bodies, so the wait and the assertion below both see the latest
        // ones.
        val results = { cloud.bodies("/v2/content/download/result").filter { it.contains("\"$cid\"") } }
        waitFor("$cid reported", timeoutMs) { results().isNotEmpty() }
        // The match must be exact and there must be only one, so a second report for the same cid
        // fails the test.
        assertEquals(listOf("{\"cid\":\"$cid\",\"status\":\"$status\"}"), results())
    }
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!
    // Collects one column from every row in cursor order; a missing column throws instead of
    // returning null.
    private fun column(uri: String, col: String) = app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(col)) } }
    private fun global(name: String) = Settings.Global.getString(app.contentResolver, name)

    // Wraps the current dispatcher; f receives the request and a function that falls through to
    // the previous handler, so a test can change one response and leave the rest alone. Calling it
    // again stacks another wrapper.
    private fun answer(f: (RecordedRequest, () -> MockResponse) -> MockResponse) = cloud.mockWebServer.dispatcher.let { own ->
        cloud.mockWebServer.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = f(request) { own.dispatch(request) } } }

    /** The cloud paths received before the device call the push leads to. */
    private fun deviceCall(xpEt: Int, call: String): List<String> {
        push(xpEt)
        waitFor(call, 20000) { deviceCalls.any { it.first == call } }
        // single() requires exactly one recorded call, and clearing afterwards lets the next
        // deviceCall in the same test start empty.
        return deviceCalls.single().second.also { deviceCalls.clear() }
    }

    @Test
    fun watchfaceOfferToDownload() {
        // Removes any earlier extraction, so the file checks at the end prove this run unpacked
        // the zip.
        File("/sdcard/WatchFace/w1").deleteRecursively()
        // Builds an in-memory zip holding one entry, face.png, with the single byte 1.
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("face.png")); z.write(1) } }
        offer("w1", "Watchface", zip.toByteArray(), 7)
        assertEquals("0 0", row("w1"))
        // The notification opens EmptyActivity type 3; agreeing opens the launcher's screen.
        Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(nm.getNotification(7).contentIntent).savedIntent).setup()
        // The dialog text is the title, which offer sets to the cid, followed by ", ".
        assertEquals("w1, ", dialogView(R.id.mContentText).text.toString())
        dialogView(R.id.btn_right1).performClick()
        // Agreeing moves the row from status 0 to 5 and removes the offer notification.
        assertEquals("5 0", row("w1"))
        assertNull(nm.getNotification(7))
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("intent_from", -1))

        // Status 1, set as the owner app would, leads to the download, a SUCCESS report and status
        // 4.
        setStatus("w1", "1")
        reported("w1", "SUCCESS")
        assertEquals("4 0", row("w1"))
        assertTrue(File("/sdcard/WatchFace/w1/face.png").isFile && File("/sdcard/WatchFace/w1/.nomedia").exists())
    }

    @Test
    fun ringtoneDownloadOverTenSeconds() {
        val file = File("/sdcard/Ringtones/r1.ogg").apply { delete() }
        answer { _, own -> own().throttleBody(1024, 1, TimeUnit.SECONDS) } // 12 s, past the 10 s no-progress timeout
        offer("r1", bytes = ByteArray(12 * 1024))
        setStatus("r1", "1")
        // A 30 s limit, because the throttled body alone takes about 12 s.
        reported("r1", "SUCCESS", 30000)
        // All 12288 bytes are written, so the download's length alone does not abort it.
        assertEquals(12 * 1024L, file.length())
        // Handed to the media scanner (Robolectric's media provider answers nothing, so the scan logs a failure).
        waitFor("the media scan") { ShadowLog.getLogsForTag("MediaScannerConnection").any { file.canonicalPath in it.msg } }
    }

    @Test
    fun downloadThenOnDownloadOverTenSecondsIsOneSuccess() {
        offer("s1")
        // An implementation whose onDownload blocks for 11 s; every other member keeps the
        // interface's own code.
        val slow = object : BaseContentManager { override fun onDownload(entity: GoplayContentDbEntity, file: File) = Thread.sleep(11000) }
        // Passes a copy of the stored row, set to status 1, straight to resolveContentDBUpdate,
        // without going through the provider.
        slow.resolveContentDBUpdate(DatabaseManager.queryContents().single { it.cid == "s1" }.apply { status = "1" })
        // reported needs exactly one SUCCESS body, so the slow onDownload must not lead to a
        // second or failed report.
        reported("s1", "SUCCESS", 30000)
        assertEquals("4 0", row("s1"))
    }

    @Test
    fun downloadedSkippedOthersReplacedLowSpaceRefused() {
        // d1 is marked downloaded (4) and f1 is marked 3 before both are offered again.
        offer("d1"); setStatus("d1", "4")
        offer("f1"); setStatus("f1", "3")
        // Counts the fetches so far, so only those caused by the re-offers are compared below.
        val gets = cloud.bodies("/v2/content/get").size
        offer("d1", notification = null)
        offer("f1")
        // Only f1 is fetched again; the downloaded d1 is skipped and raises no notification.
        assertEquals(listOf("{\"cid\":\"f1\"}"), cloud.bodies("/v2/content/get").drop(gets))
        // f1's row is reset to "0 0" by the new offer, while d1 keeps status 4.
        assertEquals(listOf("4 0", "0 0"), listOf(row("d1"), row("f1")))

        // With 30 MiB free, the download of f1 is refused with LOW_MEMORY and the row becomes
        // status 3, reason 1.
        freeSpace(30 shl 20)
        setStatus("f1", "1")
        reported("f1", "LOW_MEMORY")
        assertEquals("3 1", row("f1"))
    }

    @Test
    fun dialogHost() {
        // Every dialog type shares the same host activity; the "{}" entity gives it an empty JSON
        // object.
        fun typed(type: Int) = Intent(app, EmptyActivity::class.java).putExtra("type", type).putExtra("entity", "{}")
        val host = Robolectric.buildActivity(EmptyActivity::class.java, typed(1)).setup()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_shutdown))
        // Types 2, 4, 5 (type 3, the watchface, as in watchfaceOfferToDownload)
        for ((type, title, opens) in listOf(Triple(2, R.string.new_ringtone, "xpsettings.Activity.RingToneActivity"),
                Triple(4, R.string.new_music, null), Triple(5, R.string.connect_wifi, "xpsettings.Activity.WiFiActivity"))) {
            // newIntent reuses the same host, so each type replaces the dialog in one activity.
            host.newIntent(typed(type))
            assertEquals(app.getString(title), dialogView(R.id.title).text.toString())
            if (opens == null) {
                // "Later" asks whether to skip the download
                dialogView(R.id.btn_left1).performClick()
                assertTrue(dialogView(R.id.mContentText).run { isShown && text == app.getString(R.string.download_sure) })
                continue
            }
            dialogView(R.id.btn_right1).performClick()
            assertEquals("com.telvanex.$opens", shadowOf(app).nextStartedActivity.component!!.className)
            // A button that opens a screen also finishes the host.
            assertTrue(host.get().isFinishing)
        }

        onTop("com.android.incallui.InCallActivity")
        // Resets the recorded dialogs, so the null check below can only see a dialog raised during
        // the call.
        ShadowDialog.reset()
        val inCall = Robolectric.buildActivity(EmptyActivity::class.java, typed(5)).setup()
        inCall.newIntent(typed(1))
        // With the in-call screen on top, neither type 5 nor type 1 shows a dialog, and the host
        // finishes.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(inCall.get().isFinishing)
    }

    @Test
    fun mainActivityOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(R.string.app_name, R.string.ok).map(app::getString),
            listOf(R.id.tv_content, R.id.btn_1).map { main.findViewById<TextView>(it)!!.run { check(isShown); text.toString() } })
    }

    @Test
    fun bootActivationReportsAndNetwork() {
        // Clears the boot, init, network and activation flags, so boot takes its first-time path.
        WatchStateChangeImpl.watchBaseInfo.apply { inited = false; bootCompleted = false; networkType = NetworkType.NETWORK_NO; activated = false }
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        cloud.status = mapOf("id" to "u1", "status" to true, "sim" to 1)
        cloud.contacts = listOf(ContactInfo("c1", "p1", "Mum", "", "", "", "1", "1"))
        cloud.powerSavingMode = 2
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimSerialNumber("894400001")
        // The clock is set (the status fetch waits for a year past 1970), then the watch boots.
        TestWatch.bootWithClockSet()
        // These three requests come late in the boot sequence, so once all have bodies the earlier
        // reports are in place.
        waitFor("the reports", 30000) { listOf("watch/temperature/threshold/get", "alarm/list", "silent/list").all { cloud.bodies("/v2/$it").isNotEmpty() } }
        // Boot fills content/2 with 11 local watchfaces titled watchface_local_0 to
        // watchface_local_10.
        assertEquals(List(11) { "watchface_local_$it" }, column("$common/content/2", "title"))
        // The values come from the cloud's answers set above: status true gives "1", id u1, sim 1
        // and power-saving mode 2.
        assertEquals(listOf("1", "u1", "1", "2"), listOf("active_status", "user_id", "sim_type", "powerSavingMode").map(::global))
        assertEquals(listOf("Mum"), column("content://com.telvanex.WatchContactProvider/contact", "name"))
        // single() also proves each of these reports was sent exactly once; the ICCID is the SIM
        // serial set above.
        assertEquals(listOf("{\"status\":true}", "{\"power\":true}", "{\"ICCID\":\"894400001\"}"),
            listOf("status/info", "power/set", "updateSIM").map { cloud.bodies("/v2/watch/$it").single() })

        // Down, then up: the weak-signal flag follows.
        TestWatch.setNetwork(null)
        assertEquals("1", global("xp_weak_signal_flag"))
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals("0", global("xp_weak_signal_flag"))
    }

    @Test
    fun roamingJustBegun() {
        // Roaming data is on, and the SIM and network country codes differ.
        Settings.Global.putInt(app.contentResolver, "data_roaming", 1)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply { setSimCountryIso("gb"); setNetworkCountryIso("fr") }
        // Losing the network and then joining mobile is what makes the roaming check run.
        TestWatch.setNetwork(null)
        TestWatch.setNetwork(ConnectivityManager.TYPE_MOBILE)
        // The check turns data roaming off and starts the alert screen.
        assertEquals("0", global("data_roaming"))
        val alert = shadowOf(app).nextStartedActivity
        for ((button, opens) in listOf(R.id.btn_settings to "com.telvanex.xpsettings.Activity.DataRoamingActivity", R.id.btn_cancel to null)) {
            // A new alert screen is built from the same intent for each button.
            val screen = Robolectric.buildActivity(RoamingAlertActivity::class.java, alert).setup().get()
            screen.findViewById<TextView>(button)!!.performClick()
            assertTrue(screen.isFinishing)
            assertEquals(opens, shadowOf(screen).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun powerOffAndResetTellTheServerFirst() {
        // Push 1090 reboots the watch; its list shows power/set was received before the reboot.
        assertTrue(deviceCall(1090, "reboot").contains("/v2/watch/power/set"))
        assertTrue(deviceCall(1080, "shutdown").contains("/v2/watch/power/set"))
        // Both power-offs reported power false, one body each.
        assertEquals(List(2) { "{\"power\":false}" }, cloud.bodies("/v2/watch/power/set"))
        assertTrue(deviceCall(1120, "wipe").contains("/v2/watch/factory/reset"))
        // Any answer E100015 (here to push 1040's status fetch) resets the watch too.
        answer { r, own -> if (r.path!!.startsWith("/v2/watch/status/get")) MockResponse().setBody("{\"ckTid\":\"1\",\"ckError\":\"E100015\",\"ckMessage\":\"unbound\"}") else own() }
        // record keeps every path received since the test began, so the earlier 1120 reset plus
        // this one make 2.
        assertEquals(2, deviceCall(1040, "wipe").count { it == "/v2/watch/factory/reset" })
    }

    @Test
    fun userChangeOrDeactivationResets() {
        // Stores u1, so a status answer carrying u2 counts as a user change.
        WatchStateChangeImpl.watchBaseInfo.userId = "u1"
        for (active in listOf(true, false)) {
            cloud.status = mapOf("id" to "u2", "status" to active, "sim" to 0)
            // Both a changed user and an inactive status lead to a wipe after status/info.
            assertTrue(deviceCall(1040, "wipe").contains("/v2/watch/status/info"))
        }
        // Each of the two loops reported status false, so two bodies arrive.
        assertEquals(List(2) { "{\"status\":false}" }, cloud.bodies("/v2/watch/status/info"))
    }

    @Test
    fun apnSms() {
        // The carrier's side: RC4 with rc4decrypt's placeholder key (the hex MD5 of "RC4_KEY_PLACEHOLDER").
        val rc4 = Cipher.getInstance("RC4").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(CloudStandIn.md5("RC4_KEY_PLACEHOLDER").toByteArray(), "RC4")) }
        val b64 = Base64.getEncoder()
        // A pipe-separated record with several empty fields; its fields map to the carrier columns
        // checked below.
        val cipher = b64.encodeToString(rc4.doFinal("Telvanex|234|15|tx.apn|user|pw||||||||default|IPV4V6|IP|0".toByteArray()))
        // "<prefix>#<base64 of {id, pkg i/n, data}>" and two closing characters, which the code drops.
        val sms = cipher.chunked((cipher.length + 1) / 2).mapIndexed { i, part ->
            "APN#" + b64.encodeToString(Gson().toJson(mapOf("id" to "a1", "pkg" to "${i + 1}/2", "data" to part)).toByteArray()) + "##" }
        // The parts are handled last-first, so joining them depends on each part's pkg index and
        // not on arrival order.
        sms.reversed().forEach { ApnManager.handleApnSms(it, "base64") }
        // Fields from the record land in the telephony carriers table; the empty fields are not
        // among these columns.
        assertEquals("Telvanex 234 15 tx.apn user default IP 0",
            listOf("name", "mcc", "mnc", "apn", "user", "type", "roaming_protocol", "bearer").joinToString(" ") { column(carriers, it).single()!! })
        // The common provider's apn table gives back the same row ids as the carriers table.
        assertEquals(column(carriers, "_id"), column("$common/apn", "_id"))
    }
}

/** The device's calls, each with the cloud paths received before it. */
val deviceCalls = CopyOnWriteArrayList<Pair<String, List<String>>>()
/**
 * Snapshots every path the cloud has received so far, not only those since the last call.
 */
fun record(call: String) = deviceCalls.add(call to TestWatch.cloud.received.map { it.path })

@Implements(PowerManager::class)
class ShadowPowerOff : ShadowPowerManager() {
    // Records the call, then lets the base shadow handle the reboot.
    @Implementation override fun reboot(reason: String?) { record("reboot"); super.reboot(reason) }
    // Records the call only; nothing else happens.
    @Implementation fun shutdown(confirm: Boolean, reason: String?, wait: Boolean) { record("shutdown") }
}

/** RecoverySystem has no Robolectric shadow. */
@Implements(RecoverySystem::class)
class ShadowRecovery { companion object { @JvmStatic @Implementation fun rebootWipeUserData(c: Context) { record("wipe") } } }

/*
 * Drives the watch's position service end to end under Robolectric, with requests recorded by the
 * CloudStandIn that TestWatch.setUp returns. Each test starts from one LTE cell (id 4242) and one
 * access point from Radios.setUp, a sticky battery broadcast and a step row of 321 for today. Runs
 * are started by pushes or fired alarms. The tests poll with waitFor until the cloud has the
 * expected request, then call Radios.waitIdle so a run has ended before the next step or teardown.
 */
package com.telvanex.commonservice.position

import android.content.ContentValues
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.icu.util.Calendar
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.google.gson.JsonParser
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.http.weather.Weather
import com.telvanex.commonservice.model.http.weather.WeatherData
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.modules.service.sensor.SensorListener
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Position once (push 1000, POSITION alarm) and its branches, weather, steps and battery. */
@RunWith(RobolectricTestRunner::class)
class PositionTest {
    // Assigned anew in each setUp.
    private lateinit var cloud: CloudStandIn
    private val resolver get() = TestWatch.app.contentResolver
    // URIs of the watch's provider tables, such as step and weather.
    private fun table(name: String) = Uri.parse("content://com.telvanex.WatchCommonProvider/$name")

    @Before
    fun setUp() {
        cloud = TestWatch.setUp()
        TestWatch.init()
        Radios.setUp()
        TestWatch.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 1).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)) // 57 %, charging, 31.2 °C
        // Idling lets the receivers handle the battery broadcast before any test starts.
        shadowOf(Looper.getMainLooper()).idle()
        // The row's day is the day of the year as text; the reset test relies on it matching
        // today.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR).toString()
        // Gives every report a step count of 321 and a history of "0,".
        resolver.insert(table("step"), ContentValues().apply { put("today", "321"); put("history", "0,"); put("day", day) })
    }

    @After
    fun tearDown() = TestWatch.tearDown()

    private fun json(s: String) = JsonParser.parseString(s).asJsonObject
    private fun sent(path: String) = cloud.received.filter { it.path == path }
    // Waits up to 30 s for the first request on the path; single() then fails if more than one
    // arrived.
    private fun sentOnce(path: String) = waitFor(path, 30000) { sent(path).isNotEmpty() }.let { sent(path).single() }
    // Each row as a map of column name to string, sorted by _id; an empty table gives an empty
    // list.
    private fun rows(name: String) = resolver.query(table(name), null, null, null, "_id")!!.use { c ->
        List(c.count) { c.moveToPosition(it); (0 until c.columnCount).associate { i -> c.getColumnName(i) to c.getString(i) } }
    }

    @Test
    fun pushReportsGpsCellsAccessPointsBatteryAndSteps() {
        Radios.push(1000, "p1")
        Radios.gpsFix()
        val report = sentOnce("/v2/location")
        val body = json(report.body)
        // asString turns JSON true into "true", so booleans and numbers compare as text.
        assertEquals(listOf("p1", "true", "48.85", "2.35", "lte", "57", "true", "321"), listOf(report.pushId) +
            listOf("gps", "lat", "lng", "radioType", "battery", "isCharging", "step").map { body[it].asString })
        assertEquals(listOf(4242, -90), body["cellTowers"].asJsonArray[0].asJsonObject.let { listOf(it["id"].asInt, it["strength"].asInt) })
        assertEquals("00:11:22:33:44:55", body["wifiAPs"].asJsonArray[0].asJsonObject["macAddr"].asString)
        // Lets the run finish before the stored last cell id and step count are read.
        Radios.waitIdle()
        assertEquals(4242 to 321, BaseApplication.positionInfo.lastCID to BaseApplication.positionInfo.lastStep)
    }

    @Test
    fun alarmReportsAndCountsCoinsThenTheSameCellOnlyReportsTheBattery() {
        // The coin count the cloud answers with; the test waits for it in Settings.Global "xcoin".
        cloud.coin = 12
        val now = java.util.Calendar.getInstance() // armed for now, as boot does
        XPAlarmManager.setPositionTimer(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        Radios.fire("com.telvanex.action.POSITION")
        Radios.gpsFix()
        waitFor("the coin count") { Settings.Global.getInt(resolver, "xcoin", 0) == 12 }
        // A report started by the alarm carries no push id.
        assertNull(sent("/v2/location").single().pushId)
        Radios.waitIdle()
        val next = Radios.alarms("com.telvanex.action.POSITION").single().triggerAtTime - System.currentTimeMillis()
        // For example, armed at 10:15:40, a trigger at 10:45:00 lies 29 min 20 s ahead, which
        // falls inside the range.
        assertTrue("next in $next ms", next in 28 * 60000L..30 * 60000L) // 30 min on, at the minute

        // The same cell and 321 steps again: no positioning, only the battery that changed.
        Radios.fire("com.telvanex.action.POSITION")
        assertEquals("57", json(sentOnce("/v2/battery/percent").body)["battery"].asString)
        // Still one location report, so the second run sent only the battery.
        assertEquals(1, sent("/v2/location").size)
        assertFalse(Radios.gpsOn)
    }

    @Test
    fun positionFetchesTheWeatherIntoTheProviderAtMostHourly() {
        // maxTemp is low + 11, so the forecast lows 12, 13 and 14 give the highs 23, 24 and 25
        // awaited below.
        fun day(low: Int, city: String? = null, temp: String? = null) =
            WeatherData(cityName = city, temp = temp, weather = Weather(code = "800"), minTemp = "$low", maxTemp = "${low + 11}")
        cloud.currentWeather = day(0, "Paris", "21")
        cloud.forecastWeather = listOf(day(12), day(13), day(14))
        Radios.push(1000, "w1")
        Radios.gpsFix()
        waitFor("three days") { rows("weather").map { it["temperature_high"] } == listOf("23", "24", "25") }
        // Row 0 joins the current weather's city and temperature with the first forecast day's
        // low, 12, not the current day's 0.
        assertEquals(listOf("0", "Paris", "21", "12"), listOf("_id", "city", "temperature_current", "temperature_low").map { rows("weather")[0][it] })
        Radios.waitIdle()

        Radios.push(1000, "w2") // within the hour: no weather
        Radios.gpsFix()
        waitFor("the second report") { sent("/v2/location").size == 2 }
        Radios.waitIdle()
        // One request each for current weather and forecast, though two location reports went out.
        assertEquals(1 to 1, sent("/v2/weather/current").size to sent("/v2/weather/forecast").size)
    }

    @Test
    fun withoutFixOrAccessPointsOnlyTheStepsAreReported() {
        // No arguments leaves an empty scan list.
        Radios.accessPoints()
        Radios.push(1000, "s1")
        val report = sentOnce("/v2/step/count") // after the GPS wait of 11 s
        assertEquals("s1" to 321, report.pushId to json(report.body)["step"].asInt)
        Radios.waitIdle()
        assertEquals(0, sent("/v2/location").size)
    }

    @Test
    fun powerSavingModeSkipsPositioning() {
        // The cloud answers with mode 2; push 1220 brings it into Settings.Global
        // "powerSavingMode".
        cloud.powerSavingMode = 2
        Radios.push(1220, "m1")
        waitFor("power saving mode") { Settings.Global.getInt(resolver, "powerSavingMode", 0) == 2 }
        Radios.push(1000, "p2")
        // Checked right after the push: no mode was chosen and no job started.
        assertEquals(Position.MODE_UNKNOWN to null, Position.mPositionMode to Position.mJob)
        waitFor("GPS to stay off") { !Radios.gpsOn }
    }

    @Test
    fun stepCounterAddsToTheStepRowThatResetsAfterMidnightAndIsReportedOnPush() {
        val sensors = shadowOf(TestWatch.app.getSystemService(SensorManager::class.java))
        val counter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build().also { sensors.addSensor(it) }
        TestWatch.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(TestWatch.app.packageName))
        // BOOT_COMPLETED registers SensorListener on the step counter; the test polls until it is
        // registered.
        waitFor("the step listener") { sensors.hasListener(SensorListener, counter) }
        // Totals since reboot: the row gains what each adds to the one before.
        val total = { n: Float -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(n)).build()) }
        total(1000f)
        total(1250f)
        // The row started at 321; the first total adds 1000 and the second adds 1250 - 1000 = 250,
        // giving 1571.
        assertEquals("1571", rows("step")[0]["today"])
        Radios.push(1260, "c1")
        assertEquals(1571, json(sentOnce("/v2/step/count").body)["step"].asInt)

        // The row is yesterday's when the RESET_STEP alarm goes off after midnight.
        val today = rows("step")[0]["day"]
        // Day "0" makes the row look like an earlier day's.
        resolver.update(table("step"), ContentValues().apply { put("day", "0") }, null, null)
        Radios.fire("com.telvanex.action.RESET_STEP")
        waitFor("the new day") { rows("step")[0]["day"] == today }
        // today drops to 0 and 1571 goes to the front of the history: "0," becomes "1571,0,".
        assertEquals("0" to "1571,0,", rows("step")[0].let { it["today"] to it["history"] })
        // Exactly one RESET_STEP alarm stays scheduled after it fires.
        assertEquals(1, Radios.alarms("com.telvanex.action.RESET_STEP").size)
        total(1300f)
        // Counting resumes from the last total: 1300 - 1250 = 50.
        assertEquals("50", rows("step")[0]["today"])
    }

    @Test
    fun batteryPushReportsLevelChargingAndTemperature() {
        Radios.push(1280, "b1")
        val report = json(sentOnce("/v2/battery/percent").body)
        // temper is EXTRA_TEMPERATURE as sent, 312, in tenths of a degree.
        assertEquals(listOf("57", "true", "312", "0"), listOf("battery", "isCharging", "temper", "protection").map { report[it].asString })
    }
}

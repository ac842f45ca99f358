package com.telvanex.commonservice.position

import android.app.AlarmManager
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.service.position.GpsManager
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.modules.service.position.WifiManager
import com.telvanex.commonservice.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/**
 * Radios, alarms and pushes for the position tests. GpsManager, WifiManager and Position keep the
 * services of the first Application of the JVM (each test has its own), so those are used.
 */
object Radios {
    private val app get() = TestWatch.app

    @Suppress("UNCHECKED_CAST")
    private fun <T> held(owner: Class<*>, field: String) = owner.getDeclaredField(field).apply { isAccessible = true }.get(null) as T?
    private val gps get() = held<LocationManager>(GpsManager::class.java, "mLocationManager")?.let { shadowOf(it) }
    val wakeLock get() = held<PowerManager.WakeLock>(Position::class.java, "wakeLock")!!
    val gpsOn get() = gps?.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)?.isNotEmpty() == true

    /** A ready SIM in one LTE cell, one access point. */
    fun setUp() {
        val tm = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        tm.setSimState(TelephonyManager.SIM_STATE_READY)
        tm.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc("20").setTac(7).setCi(4242).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()))
        accessPoints("00:11:22:33:44:55")
    }

    fun accessPoints(vararg bssids: String) = shadowOf(held<Lazy<android.net.wifi.WifiManager>>(WifiManager::class.java, "mWifiManager\$delegate")!!.value)
        .setScanResults(bssids.map { WifiScanResultBuilder().setBssid(it).setRssi(-60).setFrequency(2437).build() })

    /** Once the app asks for GPS, a fix within 5 m. */
    fun gpsFix() {
        waitFor("the GPS request") { gpsOn }
        gps!!.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; accuracy = 5f })
    }

    /** n satellites in use, no fix yet. */
    fun satellites(n: Int) = gps!!.simulateGnssStatus(GnssStatus.Builder().apply {
        repeat(n) { addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 30f, 45f, 0f, true, true, true, false, 0f, false, 0f) }
    }.build())

    /** The run has ended: no mode, no result loop, GPS off, wake lock let go. */
    fun waitIdle() = waitFor("the position run to end", 30000) {
        Position.mPositionMode == Position.MODE_UNKNOWN && Position.mJob == null && !gpsOn && !wakeLock.isHeld
    }

    fun push(xpEt: Int, id: String) = TestWatch.push(xpEt, id)

    private val alarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    fun alarms(action: String) = alarmManager.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    /** The alarm goes off: its PendingIntent is sent to LocalReceiver. */
    fun fire(action: String) = alarmManager.fireAlarm(alarms(action).single())
}

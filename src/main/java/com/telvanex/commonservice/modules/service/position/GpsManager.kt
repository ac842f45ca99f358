/*
 * Gets one GNSS fix by registering for GPS location updates and satellite status, then polling
 * shared state from a coroutine until the fix is good enough or time runs out. initGps must run
 * first, so that GnssLocationListener and GnssCallback start writing mLocation, stop and
 * usedCount. getGpsLocationInfo then waits on those fields and turns the last location into a
 * GpsLocationReq. stopGps unregisters both callbacks and clears the state for the next round. The
 * callbacks and the waiting coroutine share this object's fields, which is why stop and usedCount
 * are volatile.
 */
package com.telvanex.commonservice.modules.service.position

import android.Manifest
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.annotation.RequiresPermission

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.location.GpsLocationReq
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object GpsManager {

    private const val TAG = "executePosition-GpsManager"

    private var mLocationManager: LocationManager? = null

    private var mLocationListener: LocationListener? = null

    private var mGnssCallback: GnssCallback? = null

    private var mLocation: Location? = null

    /**
     * Holds the mode passed to getGpsLocationInfo; the listener compares it with
     * Position.MODE_START_TRACKING to decide whether any fix ends the wait.
     */
    private var mCurrentMode = 0

    var mStartTime = 0L

    /**
     * Set to true by the listener once a fix is accepted, and by getGpsLocationInfo when no usable
     * satellites are seen; initGps and stopGps reset it to false.
     */
    @Volatile
    var stop: Boolean = false
    /**
     * The number of satellites the latest status update counted as strong or used in a fix.
     */
    @Volatile
    var usedCount = 0

    private var mOvertime: Deferred<Unit>? = null

    /**
     * Suspends for about 26 seconds at most: up to 11 one-second waits for a fix, then, if
     * satellites are usable, up to five three-second waits. It returns null when no location
     * arrived; otherwise it returns the last location received, timestamped in seconds since the
     * epoch.
     */
    suspend fun getGpsLocationInfo(mode: Int): GpsLocationReq? {
        mCurrentMode = mode
        withContext(Dispatchers.Default) {
            var i = 0
            while (stop.not() && i <= 10) {
                delay(1000)
                i++
            }

            // With no usable satellites after the first wait, stop is forced to true, so the
            // second loop is skipped and the result is whatever location has already arrived.
            if (usedCount < 1) {
                stop = true
            }

            var j = 0
            // The extra wait grows with the satellite count, because the loop continues while
            // usedCount is at least j. With usedCount 2 and stop unchanged, it runs for j = 0, 1
            // and 2 and waits 9 seconds; four or more satellites give the full 15 seconds.
            while (usedCount >= j && j <= 4 && stop.not()) {
                delay(3000)
                j++
            }

        }
        val result: GpsLocationReq? = mLocation?.let {
            GpsLocationReq(
                String.format("%s", it.latitude),
                String.format("%s", it.longitude),
                String.format("%s", it.accuracy),
                System.currentTimeMillis() / 1000,
            )
        }
        Logger.d(TAG, "getGpsLocationInfo wait result $result")
        return result
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun initGps(mode: Int) {
        // Cleared here so that a stop flag left over from an earlier wait does not end the next
        // wait at once.
        stop = false
        // The manager, listener and callback are created only when missing. stopGps nulls the
        // listener and callback, so each start after a stop builds new ones while the manager is
        // reused.
        if (mLocationManager == null) {
            mLocationManager = BaseApplication.getGlobalContext()
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
        if (mLocationListener == null) {
            mLocationListener = GnssLocationListener()
        }
        if (mGnssCallback == null) {
            mGnssCallback = GnssCallback()
        }
        // Gps port initialize
        mStartTime = System.currentTimeMillis()
        mLocationManager!!.registerGnssStatusCallback(mGnssCallback!!)
        // Asks for GPS updates every 1000 ms with no minimum distance, so the listener keeps
        // refreshing mLocation while getGpsLocationInfo waits.
        mLocationManager!!.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000L,
            0f,
            mLocationListener!!
        )
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun stopGps() {
        // Resets the shared fields first; both callbacks are unregistered only when the manager,
        // listener and callback all exist.
        stop = false
        usedCount = 0
        mStartTime = 0L
        mLocation = null
        mOvertime = null
        if (mLocationManager != null && mLocationListener != null && mGnssCallback != null) {
            mLocationManager!!.removeUpdates(mLocationListener!!)
            mLocationManager!!.unregisterGnssStatusCallback(mGnssCallback!!)
        }
        mGnssCallback = null
        mLocationListener = null
    }

    /**
     * Counts satellites whose carrier-to-noise density is above 26 dB-Hz or that were used in the
     * last fix.
     */
    private class GnssCallback : GnssStatus.Callback() {

        override fun onSatelliteStatusChanged(status: GnssStatus) {
            super.onSatelliteStatusChanged(status)
            val satelliteCount = status.satelliteCount
            // Recounted from zero on every status update, and stored once counted, so the
            // waiting coroutine never reads a partial count.
            var count = 0
            if (satelliteCount > 0) {
                for (i in 0 until satelliteCount) {
                    val snrInDb = status.getCn0DbHz(i)
                    if (snrInDb > 26 || status.usedInFix(i)) count++
                }
            }
            usedCount = count
        }
    }

    private class GnssLocationListener : LocationListener {

        /**
         * Every update replaces mLocation, so getGpsLocationInfo reports the most recent fix, not
         * the most accurate one.
         */
        override fun onLocationChanged(location: Location) {
            Logger.d(
                TAG,
                "[onLocationChanged] mode: $mCurrentMode ~~ accuracy: ${location.accuracy}"
            )
            mLocation = location
            // Accurate enough, or mode 2: end the wait
            if (location.accuracy <= 10 || mCurrentMode == Position.MODE_START_TRACKING) {
                Logger.d(TAG, "[onLocationChanged] stop!!!")
                stop = true
            }
        }

        /**
         * Status changes are only logged, and provider enable and disable events are ignored.
         */
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Logger.d(
                TAG,
                "onStatusChanged, " + provider + ", " + status
            )
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }
}

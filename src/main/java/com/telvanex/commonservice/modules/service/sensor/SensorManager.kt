/*
 * Wraps the platform sensor service behind a singleton. initializeSensor fetches the service from
 * the application context, stores it, and returns the default sensor of the requested type, or
 * null. registerListener and removeListener reuse the stored service, so initializeSensor must run
 * first or their !! dereference throws. Both do nothing when given a null sensor.
 */
package com.telvanex.commonservice.modules.service.sensor

import android.content.Context
import android.hardware.Sensor

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.utils.Logger

object SensorManager {
    private const val TAG = "SensorManager"
    private var sensorManager: android.hardware.SensorManager? = null

    fun initializeSensor(type: Int): Sensor? {
        Logger.d(TAG, "initializeSensor")
        sensorManager =
            BaseApplication.globalContext.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
        assert(sensorManager != null)
        var sensor: Sensor? = null
        // getDefaultSensor gives null when the device has no sensor of that type, and that null is
        // returned to the caller.
        if (sensorManager!!.getDefaultSensor(type) != null) {
            Logger.d(TAG, "getDefaultSensor")
            sensor = sensorManager!!.getDefaultSensor(type)
        }
        return sensor
    }

    fun registerListener(sensor: Sensor?, sensorListener: SensorListener?, rate: Int) {
        Logger.d(TAG, "registerListener")
        if (sensor != null) {
            Logger.d(TAG, "registerListener 11111")
            sensorManager!!.registerListener(sensorListener, sensor, rate)
        }
    }

    fun removeListener(sensor: Sensor?, sensorListener: SensorListener?) {
        if (sensor != null) {
            sensorManager!!.unregisterListener(sensorListener, sensor)
        }
    }
}

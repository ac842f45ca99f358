/*
 * Receives sensor events as a singleton listener and, for step-counter events only, passes the
 * first value to DatabaseManager.updateStep. Every event and accuracy change is logged.
 */
package com.telvanex.commonservice.modules.service.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.utils.Logger

object SensorListener :SensorEventListener{
    private const val TAG="SensorListener"
    override fun onSensorChanged(event: SensorEvent) {
        val sensorType = event.sensor.type
        // The step counter reports a float total of steps since boot; toInt truncates it, so
        // 1234.0 becomes 1234.
        val step = event.values[0].toInt()

        Logger.d(TAG, "onSensorChanged. step: $step")

        when (sensorType) {
            Sensor.TYPE_STEP_COUNTER -> {
                DatabaseManager.updateStep(step)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        Logger.d(TAG, "onAccuracyChanged. accuracy: $accuracy")
    }
}

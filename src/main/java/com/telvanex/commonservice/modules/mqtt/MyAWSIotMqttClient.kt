/*
 * Extends the AWS IoT MQTT client so that each connection event is logged with the watch's network
 * type. Close and failure events are passed on to AwsIotManager, which uses them to time
 * reconnects and session renewal. On success, any wake lock stored in wakelock is released and
 * dropped. Timeout scheduling is wrapped so that an exception becomes a null Future.
 */
package com.telvanex.commonservice.modules.mqtt

import android.os.PowerManager
import com.amazonaws.services.iot.client.AWSIotMqttClient
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.utils.Logger
import java.security.KeyStore
import java.util.concurrent.Future

class MyAWSIotMqttClient(
    clientEndpoint: String?, clientId: String?,
    keyStore: KeyStore?, keyPassword: String?
) : AWSIotMqttClient(clientEndpoint, clientId, keyStore, keyPassword) {

    companion object {
        const val TAG = "MyAWSIotMqttClient"
    }


    private var wakelock: PowerManager.WakeLock? = null
    private val wakeLockTag = "CommService:scheduleTimeoutTask"
    override fun onConnectionClosed() {
        super.onConnectionClosed()
        Logger.d(TAG, "onConnectionClosed: ${WatchStateChangeImpl.watchBaseInfo.networkType}")
        // This callback is what lets AwsIotManager.connect leave its wait loop early.
        AwsIotManager.onCloseCallback()

    }

    override fun onConnectionFailure() {
        super.onConnectionFailure()
        Logger.d(TAG, "onConnectionFailure: ${WatchStateChangeImpl.watchBaseInfo.networkType}")
        AwsIotManager.onFailureCallback()

    }

    override fun onConnectionSuccess() {
        super.onConnectionSuccess()

        wakelock?.let { wakelock ->
            Logger.d(TAG, "My onConnectionSuccess : wakelock isHeld release first")
            // isHeld is checked first because releasing a wake lock that is not held throws.
            if (wakelock.isHeld) {
                wakelock.release()
            }
        }
        wakelock = null

        Logger.d(TAG, "onConnectionSuccess: ${WatchStateChangeImpl.watchBaseInfo.networkType}")
    }

    /**
     * When the base class throws while scheduling, callers get null instead of the exception, so
     * they must accept a null Future.
     */
    override fun scheduleTimeoutTask(runnable: Runnable?, timeout: Long): Future<*>? {
        return try {
            super.scheduleTimeoutTask(runnable, timeout)
        } catch (e: Exception) {
            null
        }
    }

}

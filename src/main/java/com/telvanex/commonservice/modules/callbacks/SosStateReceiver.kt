/*
 * Tracks an SOS call through the Settings.Global value "sos_status" on phone-state broadcasts. A
 * positive status becomes 2 when a call goes off hook. Status 2 resets to 0, and SosManager
 * observers are notified, when the phone returns to idle. The call state is read from
 * TelephonyManager, not from the intent.
 */
package com.telvanex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.modules.SosManager
import com.telvanex.commonservice.utils.Logger

class SosStateReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                val sosStatus = Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "sos_status", 0)
                // The value is force-unwrapped, so a missing telephony service throws here.
                val telephonyManager = ContextCompat.getSystemService(BaseApplication.globalContext, TelephonyManager::class.java)!!
                val callState = telephonyManager.callState
                Logger.d("SosManager", "PHONE_STATE onReceive $callState, $sosStatus")
                when(callState) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        // Example: status 1 at OFFHOOK becomes 2, and status 0 stays 0, so
                        // ordinary calls are untouched.
                        if (sosStatus > 0) {
                            Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "sos_status", 2)
                        }
                    }

                        // The call has stopped normally.
                    TelephonyManager.CALL_STATE_IDLE -> {
                        // Only status 2 resets. A status of 1 that never reached OFFHOOK stays as
                        // it is, and RINGING changes nothing.
                        if (sosStatus == 2) {
                            Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "sos_status", 0)
                            SosManager.notifyObservers()
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a full-screen SOS countdown that keeps the device awake and fills a progress bar on a
 * fixed 40 ms tick, then hands over to SosManager. onCreate takes a wake lock, disables the status
 * bar, registers this activity as an SosManager observer and starts a self-reposting runnable that
 * sends message 1 on each tick. handleMessage advances the bar until it is full, moves SosManager
 * from PREPARE to FIRST, then counts 25 more ticks before sosFinish closes the screen. onDestroy
 * undoes the tick loop, the wake lock, the status bar change and the observer registration.
 */
package com.telvanex.commonservice.ui.activity

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.widget.ProgressBar
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.modules.SosManager
import com.telvanex.commonservice.modules.callbacks.SosStateChangeObserver
import com.telvanex.commonservice.modules.callbacks.SosStateReceiver
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.StatusBarUtil

class SosActivity : Activity(), SosStateChangeObserver, Handler.Callback {

    private var phoneStateReceiver: SosStateReceiver? = null

    private var handler: Handler? = null
    private var progressBar: ProgressBar? = null

    private var sosProgress = 0

    /**
     * Counts ticks after the bar is full; at 40 ms per tick, 25 of them keep the full bar visible
     * for about one second before the screen closes.
     */
    private var overflow = 0

    private val powerManager: PowerManager =
        BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; acquire() has no
     * timeout, so the lock stays held until onDestroy releases it.
     */
    private val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
        PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "SOS:SosActivity"
    )

    private fun unregisterReceiver() {
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver)
            phoneStateReceiver = null
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        // The null check makes repeat calls register only one receiver.
        if (phoneStateReceiver == null) {
            phoneStateReceiver = SosStateReceiver()
            registerReceiver(phoneStateReceiver, intentFilter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!wakeLock.isHeld) {
            wakeLock.acquire()
        }
        setContentView(R.layout.activity_sos)
        progressBar = findViewById<ProgressBar>(R.id.sos_progress)!!
        StatusBarUtil.setStatusBarDisable(true)
        SosManager.registerObserver(this)
        if (handler == null) {
            handler = Handler(this)
        }
        // Ticks every 40 ms to advance the SOS progress bar
        handler!!.postDelayed(object : Runnable {
            override fun run() {
                // Reposting before sending keeps the 40 ms cadence going; the loop only stops when
                // onDestroy removes the callbacks, which must happen before handler is nulled
                // because this runnable dereferences it.
                handler!!.postDelayed(this, 40)
                handler!!.sendEmptyMessage(1)
            }
        }, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.d("SosActivity", "onDestroy !!!!")
        // Clears both the pending runnable and queued tick messages so no tick reaches a finishing
        // activity.
        handler!!.removeCallbacksAndMessages(null)
        handler = null
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        StatusBarUtil.setStatusBarDisable(false)
        SosManager.unRegisterObserver(this)
    }

    /**
     * Resets both counters before finishing; it runs either from SosManager as an observer or
     * after 25 overflow ticks.
     */
    override fun sosFinish() {
        sosProgress = 0
        overflow = 0
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming every key down keeps back and other keys from leaving or affecting the SOS
        // screen.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the power key's release is forwarded to SosManager.
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            SosManager.onPowerKeyUp()
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            1 -> {
                // For example, with a max of 100 the bar fills after 100 ticks, about 4 seconds;
                // from then on only overflow grows.
                if (progressBar != null && (sosProgress == progressBar!!.max)) {
                    if (SosManager.status == SosManager.SosStatus.PREPARE) {//触发一阶段
                        // The status check means the switch to FIRST and message 0 are sent once,
                        // even though this branch runs on every later tick.
                        SosManager.status = SosManager.SosStatus.FIRST
                        SosManager.sendHandlerMessage(0)
                    }
                    overflow++
                } else {
                    sosProgress++
                }
                progressBar?.progress = sosProgress
                if (overflow >= 25) {
                    sosFinish()
                }
            }
        }
        return false
    }
}

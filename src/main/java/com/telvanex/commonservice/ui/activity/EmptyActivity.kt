/*
 * Shows a single popup chosen by the int extra "type", acting as the host window for dialogs that
 * need an activity. onCreate and onNewIntent run the same dispatch, the latter for intents
 * delivered to an instance already running. Both finish straight away when the system in-call
 * screen is the top activity. The ringtone, watchface, music and Wi-Fi check dialogs are shared
 * helpers, rebound to this activity before each show, while the low battery warning is built
 * locally and paired with vibration.
 */
package com.telvanex.commonservice.ui.activity

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.google.gson.Gson
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.ui.dialog.BaseContentDialog
import com.telvanex.commonservice.ui.dialog.CheckWifiDialog
import com.telvanex.commonservice.ui.dialog.MusicDialog
import com.telvanex.commonservice.ui.dialog.RingtoneDialog
import com.telvanex.commonservice.ui.dialog.WatchfaceDialog
import com.telvanex.commonservice.utils.Logger

class EmptyActivity : Activity() {

    /**
     * Values of the "type" extra; any other value, including the -1 used when the extra is absent,
     * shows nothing and leaves the activity open.
     */
    companion object {
        const val TYPE_LOW_BATTERY = 1
        const val TYPE_NEW_RINGTONE = 2
        const val TYPE_NEW_WATCHFACE = 3
        const val TYPE_MUSIC = 4
        const val TYPE_CHECK_WIFI = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_empty_activity)
        val type = intent.getIntExtra("type", -1)
        Logger.d("EmptyActivity", "onCreate: $type")
        if (isIncall()) {
            finish()
        } else {
            when (type) {
                TYPE_LOW_BATTERY -> showLowBatteryWarningDialog()
                // RingtoneDialog is used without construction, so the same instance is pointed at
                // this activity each time before showing.
                TYPE_NEW_RINGTONE -> RingtoneDialog.apply {
                    setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                    show()
                }
                TYPE_NEW_WATCHFACE -> WatchfaceDialog.apply {
                    setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                    show()
                }
                TYPE_MUSIC -> {
                    // The "entity" extra holds a ChatDbEntity as JSON, which Gson parses and hands
                    // to the music dialog.
                    val entity = Gson().fromJson(intent.getStringExtra("entity"), ChatDbEntity::class.java)
                    MusicDialog.apply {
                        setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                        show(entity)
                    }
                }
                TYPE_CHECK_WIFI -> {
                    Logger.d("EmptyActivity", "check wifi dialog")
                    CheckWifiDialog.apply {
                        setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                        show()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored, leaving whatever is already shown.
        if (intent == null) return
        val type = intent.getIntExtra("type", -1)
        Logger.d("EmptyActivity", "onNewIntent: $type")
        if (isIncall()) {
            finish()
        } else {
            when (type) {
                TYPE_LOW_BATTERY -> showLowBatteryWarningDialog()
                TYPE_NEW_RINGTONE -> RingtoneDialog.apply {
                    setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                    show()
                }
                TYPE_NEW_WATCHFACE -> WatchfaceDialog.apply {
                    setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                    show()
                }
                TYPE_MUSIC -> {
                    val entity = Gson().fromJson(intent.getStringExtra("entity"), ChatDbEntity::class.java)
                    MusicDialog.apply {
                        setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                        show(entity)
                    }
                }
                TYPE_CHECK_WIFI -> {
                    CheckWifiDialog.apply {
                        setDialogView(this@EmptyActivity, BaseContentDialog.TYPE_NEW)
                        show()
                    }
                }
            }
        }
    }

    private fun showLowBatteryWarningDialog(): Dialog {
        val shutdownView = LayoutInflater.from(this).inflate(R.layout.layout_shutdown, null)
        val imageView = shutdownView.findViewById<ImageView>(R.id.iv_shutdown)!!
        val dialog = Dialog(this)
        dialog.setContentView(shutdownView)
        // Not cancelable, so pressing back or tapping outside does not dismiss the warning.
        dialog.setCancelable(false)
        var dialogWindow: Window? = dialog.window
        // The window is given the keyguard dialog type and full screen flags before show is
        // called.
        dialogWindow?.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG)
        dialogWindow?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        imageView.background = getDrawable(R.drawable.low_battery_warning);
        dialog.show()
        val vibrator: Vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The pattern lists alternating off and on times in ms: no delay, then three 500 ms pulses
        // split by 50 ms gaps, 1600 ms in all; a repeat of -1 plays it once.
        val pattern = longArrayOf(0, 500, 50, 500, 50, 500)
        vibrator.vibrate(pattern, -1)
        return dialog
    }

    private fun isIncall(): Boolean {
        val activityManager: ActivityManager? =
            BaseApplication.globalContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Asks for at most one task, the most recent one; the list is expected to be non-empty,
        // since index 0 is read after !!.
        val tasks = activityManager?.getRunningTasks(1)
        val runningTaskInfo = tasks!![0]
        val componentInfo = runningTaskInfo.topActivity
        // Compares the top activity's class name with the system in-call screen; a null component
        // gives false.
        return "com.android.incallui.InCallActivity" == componentInfo?.className
    }

}

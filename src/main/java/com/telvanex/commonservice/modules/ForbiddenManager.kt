/*
 * Tracks a device-wide restriction level in the global setting "disable_status", stored as a
 * ForbiddenType ordinal so that a higher value outranks a lower one. Enabling a type only ever
 * raises the level and silences the ringer when crossing into S_MODE or above. Unless
 * "close_disable" is set, it also opens the launcher's main activity and ends the current call.
 * Disabling recomputes the level from "silent_status" and the charging flag, and restores the
 * ringer from "soundMode_f" once the level drops below S_MODE. Nothing changes until onboarding
 * has reached 2 and boot is complete.
 */
package com.telvanex.commonservice.modules

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.TeleUtil

object ForbiddenManager {
    private const val TAG = "ForbiddenManager"
    /**
     * Fallback for absent settings, which reads as NONE for the status and as onboarding not yet
     * finished.
     */
    private const val DEFAULT = 0

    /**
     * Declaration order is the ranking written to settings, so reordering these entries changes
     * what stored values mean.
     */
    enum class ForbiddenType{
        NONE,
        CHARGING,
        S_MODE,
        HIGH_TEMP
    }
    /**
     * Only the ordinals are passed on to SoundManager, so the order here decides the numbers it
     * receives.
     */
    enum class RingerMode{
        SILENT,
        VIBRATE_ONLY,
        NORMAL
    }

    fun changeForbiddenState(type: ForbiddenType, enable: Boolean) {
        val onBoardingProgress = Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "onboarding_process",
            DEFAULT
        )
        // Returning here leaves the status untouched, and this object keeps no record of the
        // request.
        if (onBoardingProgress < 2 || !WatchStateChangeImpl.watchBaseInfo.bootCompleted) {
            Logger.d(TAG, "onBoarding in progress, donot disable")
            return
        }

        val forbiddenStatus = Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "disable_status",
            DEFAULT
        )

        val silentStatus = Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "silent_status",
            DEFAULT
        )
        Logger.d(TAG, "changeForbiddenState : {type -- $type} " +
                "{enable -- $enable} {onBoardingProgress -- $onBoardingProgress} " +
                "{forbiddenStatus -- $forbiddenStatus} {silentStatus -- $silentStatus}")

        // A type at or below the current level is ignored, so with S_MODE (2) stored, enabling
        // CHARGING (1) changes nothing.
        if (enable && type.ordinal > forbiddenStatus) {
            // The ringer is silenced when leaving NONE or CHARGING for S_MODE or HIGH_TEMP, as the
            // disable path below restores it when the status falls back below S_MODE.
            if(forbiddenStatus < ForbiddenType.S_MODE.ordinal && type != ForbiddenType.CHARGING){
                SoundManager.setRingerMode(RingerMode.SILENT.ordinal)
            }
            Settings.Global.putInt(
                BaseApplication.globalContext.contentResolver,
                "disable_status",
                type.ordinal
            )
            // An absent "close_disable" reads as 0, so by default the launcher is opened and the
            // call is ended.
            if (Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "close_disable", 0) == 0) {
                val i = Intent()
                val cn = ComponentName(
                    "com.telvanex.xplauncher",
                    "com.telvanex.xplauncher.activity.MainActivity"
                )
                i.component = cn
                // Started from the application context, so it needs a task of its own.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                BaseApplication.globalContext.startActivity(i)
                TeleUtil.endCall()
            }
        } else if (!enable && type.ordinal <= forbiddenStatus
            && (type == ForbiddenType.HIGH_TEMP || forbiddenStatus != ForbiddenType.HIGH_TEMP.ordinal)) {
            // Disabling any type at or below the current status rebuilds it from the remaining
            // sources. HIGH_TEMP is never rebuilt by this path, so while it is on only its own
            // end changes the status.
            var forbiddenStatusValue = if (silentStatus > 0) {
                // A silent status above 0 wins over charging, and charging wins over NONE.
                ForbiddenType.S_MODE.ordinal
            } else {
                if (WatchStateChangeImpl.watchBaseInfo.isCharging) {
                    ForbiddenType.CHARGING.ordinal
                } else {
                    ForbiddenType.NONE.ordinal
                }
            }
            Logger.d(TAG, "changeForbiddenState 22222 : {type -- $type} " +
                    "{enable -- $enable} {onBoardingProgress -- $onBoardingProgress} " +
                    "{forbiddenStatus -- $forbiddenStatus} {silentStatus -- $silentStatus}")
            Logger.d(TAG, "forbiddenStatus value -- $forbiddenStatusValue")

            // For example, with HIGH_TEMP (3) stored, no silent status and the watch charging,
            // ending HIGH_TEMP yields CHARGING (1), which is below 2, so the saved ringer mode is
            // restored, falling back to NORMAL when none is saved.
            if (forbiddenStatusValue < ForbiddenType.S_MODE.ordinal) {
                SoundManager.setRingerMode(
                    Settings.Global.getInt(
                        BaseApplication.globalContext.contentResolver,
                        "soundMode_f",
                        RingerMode.NORMAL.ordinal
                    )
                )
            }

            Settings.Global.putInt(
                BaseApplication.globalContext.contentResolver,
                "disable_status",
                forbiddenStatusValue
            )
        }
    }

}

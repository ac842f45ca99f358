/*
 * Carries out the watch's three power actions: factory reset, reboot and shutdown. Each one runs
 * its system call on a GlobalScope coroutine, so the caller returns at once and errors are only
 * printed. Reboot and shutdown follow the same sequence. If the watch is activated and has a
 * network, they send a power-off report to /v2/watch/power/set, then disconnect from AWS IoT, then
 * ask PowerManager to take the device down. Shutdown also clears the weak-signal global setting
 * first.
 */
package com.telvanex.commonservice.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import android.os.RecoverySystem
import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.http.power.PowerSetReq
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.mqtt.AwsIotManager

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Key in Settings.Global for the weak-signal flag; doShutdown writes 0 to it.
 */
const val SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG = "xp_weak_signal_flag"
object WatchPowerHelper {

    /**
     * 重置
     */
    @SuppressLint("WrongConstant")
    fun doReset() {
        GlobalScope.launch {
            try {
                // Reboots into recovery and erases user data; only IOException is caught here.
                RecoverySystem.rebootWipeUserData(BaseApplication.globalContext)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * 重启
     */
    fun doReboot() {
        GlobalScope.launch {
            //上报power set false
            if (WatchStateChangeImpl.watchBaseInfo.activated && WatchStateChangeImpl.watchBaseInfo.networkType != NetworkType.NETWORK_NO) {
                // The report is awaited, so the server hears of it before the disconnect and
                // reboot below cut the watch off.
                run {
                    // Reports power state false; the same request is passed to execute and also
                    // used to build the flowable for the path.
                    val powerSetReq = PowerSetReq(false)
                    XPHttpServiceExecutor.execute(
                        null,
                        powerSetReq,
                        FlowableFactory.getFlowable(
                            "/v2/watch/power/set",
                            powerSetReq,
                            null
                        )
                    )
                }
            }

            // Runs whether or not the report was sent, before the device goes down.
            AwsIotManager.disconnect()

            // Any exception, such as a missing reboot permission, is printed and the watch stays
            // on.
            try {
                // 使用 PowerManager 的 reboot 方法进行重启
                val powerManager = BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager

                // 调用 PowerManager 的 reboot 方法
                powerManager.reboot("userrequested")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 关机
     */
    fun doShutdown() {
        // This is written synchronously on the caller's thread before the coroutine starts, so the
        // flag is 0 even if the shutdown later fails.
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 0)
        GlobalScope.launch {
            //上报power set false
            if (WatchStateChangeImpl.watchBaseInfo.activated && WatchStateChangeImpl.watchBaseInfo.networkType != NetworkType.NETWORK_NO) {
                run {
                    val powerSetReq = PowerSetReq(false)
                    XPHttpServiceExecutor.execute(
                        null,
                        powerSetReq,
                        FlowableFactory.getFlowable(
                            "/v2/watch/power/set",
                            powerSetReq,
                            null
                        )
                    )
                }
            }

            AwsIotManager.disconnect()

            try {
                // 使用 PowerManager 的 shutdown 方法进行关机
                val powerManager = BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager

                // 调用 PowerManager 的 shutdown 方法
                val shutdownMethod = powerManager.javaClass.getMethod("shutdown", Boolean::class.java, String::class.java, Boolean::class.java)
                // The shutdown method with a (Boolean, String, Boolean) signature is looked up by
                // reflection and invoked with false, the reason text and false. If the lookup or
                // the call throws, the exception is printed and the watch stays on.
                shutdownMethod.invoke(powerManager, false, "userrequested", false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/*
 * Runs a mandatory update flow that the user cannot leave: while it is open it keeps the screen on
 * with a wake lock, disables the status bar and consumes every key. OtaManager pushes status into
 * the shared OtaCheckResultViewModel, and its stageFlow drives refreshFragment, which swaps one of
 * four pre-built fragments into R.id.content. Everything set up in onCreate is undone in
 * onDestroy.
 */
package com.telvanex.commonservice.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.vm.OtaCheckResultViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.ui.fragment.OtaCheckLowBatteryFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckNeedWifiFragment
import com.telvanex.commonservice.ui.fragment.OtaDownloadingFragment
import com.telvanex.commonservice.ui.fragment.OtaForceUpdateNotifyFragment
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.StatusBarUtil

class ForceUpdateActivity : FragmentActivity() {

    /**
     * Looked up under the key otaInfo, the same key OtaCheckActivity uses, and its arg value is
     * read when a download fails.
     */
    private val viewModel by shareViewModels<OtaCheckResultViewModel>("otaInfo")
    /**
     * Each fragment is built once with the activity and reused by every replace.
     */
    private val otaForceUpdateNotifyFragment =
        OtaForceUpdateNotifyFragment.newInstance()
    private val otaDownloadingFragment =
        OtaDownloadingFragment.newInstance()
    private val otaCheckLowBatteryFragment =
        OtaCheckLowBatteryFragment.newInstance()
    private val otaCheckNeedWifiFragment =
        OtaCheckNeedWifiFragment.newInstance()

    private val mPm =
        BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so the update shows
     * even if the device was asleep.
     */
    private val wakeLock =
        mPm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "OTA:ForceUpdateActivity"
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isHeld check avoids a second acquire, and the timed acquire lets the lock lapse by
        // itself without relying on onDestroy.
        if (!wakeLock.isHeld) {
            wakeLock.acquire(30L)
        }
        StatusBarUtil.setStatusBarDisable(true)
        setContentView(R.layout.activity_force_update)

        viewModel.stageFlow.observe(this) {
            refreshFragment(it)
        }
        OtaManager.registerObserver(viewModel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registered in onCreate; left registered, it would keep OtaManager from announcing new
        // versions by notification when no screen is open.
        OtaManager.unRegisterObserver(viewModel)
        StatusBarUtil.setStatusBarDisable(false)
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * Returning true marks every key as handled, so Back and the other keys never reach the
     * default handling that would close the screen; onKeyUp and onKeyLongPress do the same.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    private fun refreshFragment(stage: OtaStatus) {
        Logger.d("ForceUpdateActivity", "refreshFragment: $stage, ")
        val trans = supportFragmentManager.beginTransaction()
        when (stage) {
            OtaStatus.CHECK_SUCCESS -> {
                trans.replace(R.id.content, otaForceUpdateNotifyFragment)
            }
            OtaStatus.NEED_WIFI -> {
                trans.replace(R.id.content, otaCheckNeedWifiFragment)
            }
            OtaStatus.DOWNLOADING -> {
                trans.replace(R.id.content, otaDownloadingFragment)
            }
            OtaStatus.DOWNLOAD_FAIL -> {
                // arg must hold an Int whenever the stage is DOWNLOAD_FAIL, or this cast throws.
                // For example, 18 shows the low-battery fragment, 17 leaves the current one, and
                // any other code, say 5, shows the need-Wi-Fi fragment.
                when (viewModel.arg.value as Int) {
                    17 -> {
                        // keep the current fragment
                        trans.commit()
                        return
                    }
                    18 -> {
                        // Battery too low
                        trans.replace(R.id.content, otaCheckLowBatteryFragment)
                        trans.commit()
                        return
                    }
                    else -> {
                        // others
                        trans.replace(R.id.content, otaCheckNeedWifiFragment)
                        trans.commit()
                        return
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
        // Stages not listed, such as CHECKING, commit an empty transaction and leave the shown
        // fragment in place.
        trans.commit()
    }
}

/*
 * Runs an update check that the user starts: opening the screen clears any pending OTA
 * notification and forces a check. Each OtaStatus that OtaManager delivers to the shared
 * OtaCheckResultViewModel then picks a fragment for R.id.content. Status arrives only while the
 * screen is in front, because the observer and a 10-second wake lock are set up in onResume and
 * torn down in onPause. The view model's arg carries the payload for the stage: an
 * RsFwUpdatePackage after a successful check, and an Int code after a failure.
 */
package com.telvanex.commonservice.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import com.quatelix.ota.main.RsFwUpdatePackage
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.vm.OtaCheckResultViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.NotificationManager
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.ui.fragment.OtaCheckLowBatteryFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckNeedWifiFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckSuccessFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckUpToDateFragment
import com.telvanex.commonservice.ui.fragment.OtaCheckingFragment
import com.telvanex.commonservice.ui.fragment.OtaDownloadingFragment
import com.telvanex.commonservice.ui.fragment.OtaReadyToInstallFragment
import com.telvanex.commonservice.utils.Logger

class OtaCheckActivity : FragmentActivity() {
    private val mPm =
        BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Turns the screen on when acquired, and is held only between onResume and onPause.
     */
    private val wakeLock =
        mPm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "OTA:OtaCheckActivity"
        )
    /**
     * Fragments are built once and reused, and each stage change swaps one of them in.
     */
    private val otaCheckingFragment =
        OtaCheckingFragment.newInstance()
    private val checkSuccessFragment =
        OtaCheckSuccessFragment.newInstance()
    private val otaCheckUpToDateFragment =
        OtaCheckUpToDateFragment.newInstance()
    private val otaCheckLowBatteryFragment =
        OtaCheckLowBatteryFragment.newInstance()
    private val otaCheckNeedWifiFragment =
        OtaCheckNeedWifiFragment.newInstance()
    private val otaDownloadingFragment =
        OtaDownloadingFragment.newInstance()
    private val otaReadyToInstallFragment =
        OtaReadyToInstallFragment.newInstance()
    private val viewModel by shareViewModels<OtaCheckResultViewModel>("otaInfo")

    companion object {
        private const val TAG = "OtaCheckActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_check)
        NotificationManager.cancelOtaNotification()
        // The results of this check come back through the observer registered in onResume.
        OtaManager.forceCheck(true)
    }

    override fun onResume() {
        super.onResume()
        // The lock lapses after 10 seconds even if the screen stays resumed, and onPause releases
        // it early if it is still held.
        if (!wakeLock.isHeld) {
            wakeLock.acquire(10000)
        }
        viewModel.stageFlow.observe(this) {
            // arg is read from the view model at the moment the stage changes, so it must already
            // hold the payload for that stage.
            refreshFragment(it, viewModel.arg.value)
        }
        OtaManager.registerObserver(viewModel)
    }

    override fun onPause() {
        super.onPause()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        OtaManager.unRegisterObserver(viewModel)
    }

    /**
     * Every branch reaches the single commit at the bottom, including the ones that replace
     * nothing.
     */
    private fun <T> refreshFragment(stage: OtaStatus, arg: T) {
        Logger.d(TAG, "refreshFragment: $stage, ")
        val trans = supportFragmentManager.beginTransaction()
        when (stage) {
            OtaStatus.CHECKING -> {
                trans.replace(R.id.content, otaCheckingFragment)
            }
            OtaStatus.CHECK_SUCCESS -> {
                // A package with a non-empty version shows the success fragment. A null or empty
                // version, or an arg that is not a package, counts as up to date.
                if (arg is RsFwUpdatePackage) {
                    val version = arg.version
                    if (version == null || version.isEmpty()) {
                        trans.replace(R.id.content, otaCheckUpToDateFragment)
                    } else {
                        trans.replace(R.id.content, checkSuccessFragment)
                    }
                } else {
                    trans.replace(R.id.content, otaCheckUpToDateFragment)
                }
            }
            OtaStatus.CHECK_FAIL -> {
                // The cast throws if arg is not an Int. Any code other than 17 or 18 falls back to
                // the up-to-date fragment.
                when (arg as Int) {
                    17 -> {
                        // keep the current fragment
                    }
                    18 -> {
                        trans.replace(R.id.content, otaCheckLowBatteryFragment)
                    }
                    else -> {
                        trans.replace(R.id.content, otaCheckUpToDateFragment)
                    }
                }
            }
            OtaStatus.NEED_WIFI -> {
                trans.replace(R.id.content, otaCheckNeedWifiFragment)
            }
            OtaStatus.DOWNLOADING -> {
                trans.replace(R.id.content, otaDownloadingFragment)
            }
            OtaStatus.DOWNLOAD_SUCCESS -> {
                trans.replace(R.id.content, otaReadyToInstallFragment)
            }
            OtaStatus.DOWNLOAD_FAIL -> {
                Logger.d(TAG, "DOWNLOAD_FAIL, $arg")
                // These are the same codes as CHECK_FAIL, but here an unknown code shows the
                // need-Wi-Fi fragment, as ForceUpdateActivity does.
                when (arg as Int) {
                    17 -> {
                        // keep the current fragment
                    }
                    18 -> {
                        // Battery too low
                        trans.replace(R.id.content, otaCheckLowBatteryFragment)
                    }
                    else -> {
                        // others
                        trans.replace(R.id.content, otaCheckNeedWifiFragment)
                    }
                }
            }
            else -> {
                // Any stage not named above, such as a newly added OtaStatus value, shows the
                // up-to-date fragment.
                trans.replace(R.id.content, otaCheckUpToDateFragment)
            }
        }
        trans.commit()
    }
}

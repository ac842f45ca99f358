/*
 * Shows the diagnostic tool screen and picks which diagnostic fragment or follow-up activity to
 * show from the view model's status. Each change of the observed status, and each return from a
 * launched activity, runs refreshFragment. That method turns the logging status, and while waiting
 * to upload the upload status as well, into a fragment swap, an activity launch or finishing. A
 * screen wake lock is taken on create and released on destroy if still held. The view model's
 * lockKey flag decides whether touches and keys are swallowed or act; with it unset, releasing a
 * key closes the screen and a long press simulates a long press of the power key.
 */
package com.telvanex.commonservice.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticRunningStatus
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticUploadStatus
import com.telvanex.commonservice.ui.fragment.diagnostic.DiagnosticConsentFragment
import com.telvanex.commonservice.ui.fragment.diagnostic.DiagnosticDoneFragment
import com.telvanex.commonservice.ui.fragment.diagnostic.DiagnosticNeedWifiFragment
import com.telvanex.commonservice.ui.fragment.diagnostic.DiagnosticShareFragment
import com.telvanex.commonservice.ui.fragment.diagnostic.DiagnosticSwitchFragment
import java.io.DataOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticToolActivity : FragmentActivity() {
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")

    /**
     * Each fragment is made once per activity instance and reused by every replace, so swapping
     * back shows the same object.
     */
    private val diagnosticSwitchFragment = DiagnosticSwitchFragment.newInstance()
    private val diagnosticShareFragment = DiagnosticShareFragment.newInstance()
    private val diagnosticConsentFragment = DiagnosticConsentFragment.newInstance()
    private val diagnosticNeedWifiFragment = DiagnosticNeedWifiFragment.newInstance()
    private val diagnosticDoneFragment = DiagnosticDoneFragment.newInstance()

    private val mPm: PowerManager =
        BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen and keyboard lit and turns the
     * screen on when the lock is acquired.
     */
    private val wakeLock: PowerManager.WakeLock =
        mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tool:DiagnosticToolActivity")

    private lateinit var launcher: ActivityResultLauncher<Intent>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!wakeLock.isHeld) {
            // The timeout is in milliseconds, so the lock drops by itself after 180 ms; onDestroy
            // releases it only if it is still held.
            wakeLock.acquire(180L)
        }
        // Registered in onCreate, before the activity starts, as the results API requires; any
        // result from a launched activity rechecks the status with onResult true.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshFragment(true)
        }
        setContentView(R.layout.activity_diagnostic_tool)
        // Every new status rebuilds the shown content; the status value itself is read again
        // inside refreshFragment.
        viewModel.status.observe(this, { status ->
            refreshFragment(false)
        })
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
        return super.dispatchGenericMotionEvent(ev)
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        return super.onGenericMotionEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // While lockKey is true, touches are reported as consumed; a missing value counts as
        // false.
        val lockKey = viewModel.lockKey.value ?: false
        return lockKey
    }

    override fun onDestroy() {
        super.onDestroy()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * Key-downs are tracked and consumed, so that a held key reaches onKeyLongPress.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        event?.startTracking()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val lockKey = viewModel.lockKey.value ?: false
        // With keys unlocked, releasing any key closes the tool, and returning false lets the
        // system handle the key as well.
        if (!lockKey) {
            finish()
        }
        return lockKey
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val lockKey = viewModel.lockKey.value ?: false
        if (!lockKey) {
            // The shell runs off the main thread; the command is written to its standard input,
            // and closing the stream ends that input so sh runs it.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    val cmd = "input keyevent --longpress ${KeyEvent.KEYCODE_POWER}"
                    val process: Process = Runtime.getRuntime().exec("sh")
                    val os = DataOutputStream(process.outputStream)
                    os.writeBytes(cmd)
                    os.flush()
                    os.close()
                }
            }
        }
        return lockKey
    }

    fun refreshFragment(onResult: Boolean) {
        // Assumes status already has a value, since a null throws here; onResult is true only when
        // coming back from a launched activity.
        val status = viewModel.status.value!!
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        when (status.loggingStatus) {
            DiagnosticRunningStatus.IDLE -> {
                // replace returns the same transaction, so each == null test is false and the
                // calls act only as side effects. A null uploadDone reaches the body and shows the
                // switch fragment; true queues the done fragment and false queues the switch
                // fragment, and in both of those cases the condition ends false.
                if (viewModel.uploadDone.value == null ||
                    viewModel.uploadDone.value!! && transaction.replace(R.id.content, diagnosticDoneFragment) == null
                    || !viewModel.uploadDone.value!! && transaction.replace(R.id.content, diagnosticSwitchFragment) == null) {
                    transaction.replace(R.id.content, diagnosticSwitchFragment)
                }
            }
            DiagnosticRunningStatus.LOGGING -> {
                transaction.replace(R.id.content, diagnosticSwitchFragment)
            }
            DiagnosticRunningStatus.ZIPPING -> {
                val intent = Intent(this, DiagnosticRunningActivity::class.java)
                // The begun transaction is dropped uncommitted, so the current fragment stays
                // behind the launched screen.
                launcher.launch(intent)
                return
            }
            DiagnosticRunningStatus.WAIT_UPLOAD -> {
                when(status.diagnosticUploadStatus) {
                    DiagnosticUploadStatus.CHECK -> {
                        transaction.replace(R.id.content, diagnosticShareFragment)
                        transaction.commit()
                        return
                    }
                    DiagnosticUploadStatus.ATTENTION_CANCEL -> {
                        val intent = Intent(this, DiagnosticAttentionActivity::class.java)
                        // The attention screen opens on top for a result while the consent
                        // fragment is placed beneath it, so returning refreshes over consent.
                        launcher.launch(intent)
                        transaction.replace(R.id.content, diagnosticConsentFragment)
                        transaction.commit()
                        return
                    }
                    DiagnosticUploadStatus.ATTENTION_LATER -> {
                        val intent = Intent(this, DiagnosticAttentionActivity::class.java)
                        // Started without a result while this activity finishes, so the attention
                        // screen takes the tool's place.
                        startActivity(intent)
                        finish()
                        return
                    }
                    DiagnosticUploadStatus.CONSENT -> {
                        transaction.replace(R.id.content, diagnosticConsentFragment)
                        transaction.commit()
                        return
                    }
                    else -> {
                        // Other upload states commit an empty transaction, which leaves the
                        // current fragment as it is.
                        transaction.commit()
                        return
                    }
                }
            }
            DiagnosticRunningStatus.UPLOADING -> {
                // Example: on mobile data the first call shows the need-Wi-Fi fragment, but once a
                // launched activity returns with onResult true, the running screen opens
                // regardless of network.
                if (WatchStateChangeImpl.watchBaseInfo.networkType == NetworkType.NETWORK_WIFI || onResult) {
                    val intent = Intent(this, DiagnosticRunningActivity::class.java)
                    launcher.launch(intent)
                    return
                } else {
                    transaction.replace(R.id.content, diagnosticNeedWifiFragment)
                }
            }
            else -> {}
        }
        transaction.commit()
    }
}

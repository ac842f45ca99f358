/*
 * Shows a spinner while a diagnostic log is zipped or uploaded, and closes with RESULT_OK once the
 * shared view model's status reaches WAIT_UPLOAD or IDLE. onStart starts the zip or upload step;
 * onResume and onPause turn the key lock, status-bar restriction and spinner on and off together.
 * Key-up exits and long-press forwards a power long-press only while the view model reports keys
 * unlocked.
 */
package com.telvanex.commonservice.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticRunningStatus
import com.telvanex.commonservice.utils.StatusBarUtil
import java.io.DataOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticRunningActivity : FragmentActivity() {
    /**
     * Obtained through shareViewModels with the key "diagnostic", so its status is observed here
     * rather than owned by this screen.
     */
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")
    private var checkingImage: ImageView? = null
    private lateinit var routeAnimator: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_diagnostic_running)
        viewModel.status.observe(this) {
            if (it.loggingStatus == DiagnosticRunningStatus.WAIT_UPLOAD
                || it.loggingStatus == DiagnosticRunningStatus.IDLE
            ) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from the background triggers the zip or upload step
        // again; any status other than ZIPPING, including a null value, goes to doUpload.
        if (viewModel.status.value?.loggingStatus == DiagnosticRunningStatus.ZIPPING) {
            // zipping
            viewModel.beginZip()
        } else {
            viewModel.doUpload()
        }
    }


    override fun onResume() {
        super.onResume()
        // Paired with the unlock in onPause, so the lock holds only while this screen is in the
        // foreground.
        viewModel.lockKey(true)
        StatusBarUtil.setStatusBarDisable(true)
        routeAnimator =
            AnimationUtils.loadAnimation(this, R.drawable.rotate_anim)
        checkingImage =
            findViewById<ImageView>(R.id.img_checking)!!
        checkingImage?.startAnimation(routeAnimator)

    }


    override fun onPause() {
        super.onPause()
        viewModel.lockKey(false)
        StatusBarUtil.setStatusBarDisable(false)
        checkingImage?.let {
            // routeAnimator is assigned in onResume, which always runs before onPause, so the
            // lateinit read is initialised here.
            if (routeAnimator.hasStarted()) {
                it.clearAnimation()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Tracking the key-down leaves key handling to onKeyUp and onKeyLongPress; without it the
        // long press is never delivered.
        event?.startTracking()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // A null lock value counts as unlocked; the result is true only when locked, which marks
        // the key as consumed.
        val locked = viewModel.lockKey.value ?: false
        if (!locked) {
            // 抬起时如果没有锁定，返回退出
            finish()
        }
        return locked
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val locked = viewModel.lockKey.value ?: false
        if (!locked) {
            // 长按电源键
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
        return locked
    }
}

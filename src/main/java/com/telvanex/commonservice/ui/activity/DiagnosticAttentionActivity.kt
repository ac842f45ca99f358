/*
 * Shows a full-screen notice about diagnostic logs, with buttons chosen from the upload status in
 * a DiagnosticViewModel shared under the key "diagnostic". For ATTENTION_LATER, only OK shows, and
 * it cancels and closes. Otherwise Delete opens a confirm step, and Upload starts an upload and
 * closes. While resumed, the key lock is held and the status bar disabled. Key handling reads
 * lockKey to decide between consuming keys, closing, or sending a power long press.
 */
package com.telvanex.commonservice.ui.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticUploadStatus
import com.telvanex.commonservice.utils.StatusBarUtil

import java.io.DataOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticAttentionActivity : FragmentActivity() {
    private var btnCancel: Button? = null
    private var btnDelete: Button? = null
    private var btnOk: Button? = null
    private var btnUpload: Button? = null
    private var textChecking: TextView? = null
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_diagnostic_attention)
        btnDelete = findViewById<Button>(R.id.btn_delete)!!
        btnUpload = findViewById<Button>(R.id.btn_upload)!!
        btnOk = findViewById<Button>(R.id.btn_ok)!!
        btnCancel = findViewById<Button>(R.id.btn_cancel)!!
        textChecking = findViewById<TextView>(R.id.text_checking)!!
        // The status is compared by enum name. When it is null, the when below matches nothing and
        // no visibility changes here.
        val status = viewModel.status.value?.diagnosticUploadStatus?.name

        when (status) {
            DiagnosticUploadStatus.ATTENTION_LATER.name -> {
                btnDelete?.visibility = View.GONE
                btnUpload?.visibility = View.GONE
                btnCancel?.visibility = View.GONE
                btnOk?.let {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener{
                        viewModel.onCancel()
                        finish()
                    }
                }
            }
        }

        // Delete turns the screen into a confirm step: Delete and Upload hide, Cancel and OK show,
        // and the text becomes attention_delete.
        btnDelete?.setOnClickListener {
            it.visibility = View.GONE
            btnUpload?.visibility = View.GONE
            btnCancel?.let {cancel->
                cancel.visibility=View.VISIBLE
                // Cancel undoes the confirm step and restores the attention_24h text. Here `it` is
                // the Delete button from the outer listener.
                cancel.setOnClickListener { _ ->
                    cancel.visibility=View.GONE
                    btnOk?.visibility = View.GONE
                    it.visibility = View.VISIBLE
                    btnUpload?.visibility = View.VISIBLE
                    textChecking?.text = getString(R.string.attention_24h)
                }
            }

            btnOk?.let {
                it.visibility = View.VISIBLE
                // This listener replaces any one set in the ATTENTION_LATER branch.
                it.setOnClickListener {
                    viewModel.deleteLog()
                    viewModel.resetStatus(false)
                    setResult(RESULT_OK)
                    finish()
                }
            }
            textChecking?.text = getString(R.string.attention_delete)
        }
        btnUpload?.setOnClickListener { view ->
            viewModel.uploadNow()
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The lock and the status bar are set here and released in onPause, so they never outlast
        // the foreground.
        viewModel.lockKey(true)
        StatusBarUtil.setStatusBarDisable(true)
    }

    override fun onPause() {
        super.onPause()
        viewModel.lockKey(false)
        StatusBarUtil.setStatusBarDisable(false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-downs are tracked and consumed, so that a held key reaches onKeyLongPress. The
        // decision is made on key-up or long press.
        event?.startTracking()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // When lockKey is true, the key-up is consumed. When it is false or unset, the key-up is
        // reported unhandled and the screen closes.
        return (viewModel.lockKey.value ?: false).also {
            if (!it) {
                finish()
            }
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return (viewModel.lockKey.value ?: false).also {
            if (!it) {
                GlobalScope.launch {
                    // Simulate a long press of the power key through the shell
                    withContext(Dispatchers.IO) {
                        val cmd = "input keyevent --longpress ${KeyEvent.KEYCODE_POWER}"
                        val process = Runtime.getRuntime().exec("sh")
                        val os = DataOutputStream(process.outputStream)
                        // Closing the stream ends the shell's input, so sh exits after running the
                        // command.
                        os.writeBytes(cmd)
                        os.flush()
                        os.close()
                    }
                }

            }
        }
    }
}

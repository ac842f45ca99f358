/*
 * Runs the diagnostic-log workflow for a screen: on creation it restores the last saved phase from
 * DiagnosticService, and user actions then move it through logging, zipping, waiting for upload
 * and uploading. Every change made after creation goes through onStatusChange, which writes the
 * phase name to the global setting "diagnostic_status" and publishes it through status. Zipping
 * and uploading run in GlobalScope coroutines and switch back to the main thread before changing
 * state. The zip file is cached in file so that doUpload and deleteLog can reuse it.
 */
package com.telvanex.commonservice.model.vm

import android.os.SystemProperties
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.modules.NotificationManager
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticRunningStatus
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticService
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticUploadStatus
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticViewModel : ViewModel() {

    private val _status: MutableLiveData<Statuses> = MutableLiveData()

    private var file: File? = null

    init {
        // The saved value is a status name. If it names one of the three phases that follow
        // logging but no log file can be found, the phase falls back to IDLE.
        var lastStatus = DiagnosticService.checkLoggingStatus()
        if (lastStatus == DiagnosticRunningStatus.UPLOADING.name
            || lastStatus == DiagnosticRunningStatus.WAIT_UPLOAD.name
            || lastStatus == DiagnosticRunningStatus.ZIPPING.name
        ) {
            DiagnosticService.findLogFile()?.let {
                file = it
            } ?: run {
                lastStatus = DiagnosticRunningStatus.IDLE.name
            }
        }
        // An empty name maps to IDLE. Any other name goes through valueOf, which throws for a name
        // outside the enum. The upload sub-status is not restored and takes its default.
        _status.value = Statuses(
            if (lastStatus.isEmpty()) {
                DiagnosticRunningStatus.IDLE
            } else {
                DiagnosticRunningStatus.valueOf(lastStatus)
            }
        )
    }

    /**
     * Pairs the logging phase with an upload sub-status. Building it with one argument resets the
     * sub-status to ATTENTION_CANCEL.
     */
    data class Statuses(
        var loggingStatus: DiagnosticRunningStatus = DiagnosticRunningStatus.IDLE,
        var diagnosticUploadStatus: DiagnosticUploadStatus = DiagnosticUploadStatus.ATTENTION_CANCEL
    )

    val status: LiveData<Statuses> get() = _status


    private val _uploadDone = MutableLiveData<Boolean>()
    val uploadDone: LiveData<Boolean> get() = _uploadDone

    private val _lockKey = MutableLiveData<Boolean>()
    val lockKey: LiveData<Boolean> get() = _lockKey

    /**
     * Only loggingStatus is persisted; diagnosticUploadStatus lives only in the LiveData. Setting
     * value must happen on the main thread, which is why the coroutines switch to Dispatchers.Main
     * before calling in here.
     */
    private fun onStatusChange(s: Statuses) {

        val last = Settings.Global.getString(
            BaseApplication.getGlobalContext().contentResolver,
            "diagnostic_status"
        )
        Settings.Global.putString(
            BaseApplication.getGlobalContext().contentResolver,
            "diagnostic_status",
            s.loggingStatus.name
        )
        val now = Settings.Global.getString(
            BaseApplication.getGlobalContext().contentResolver,
            "diagnostic_status"
        )
        Logger.d(
            "LogTool", "onStatusChange: last: $last; now: $now; " +
                    "${s.loggingStatus.name} _ ${s.diagnosticUploadStatus.name}"
        )
        _status.value = s
    }

    /**
     * Turning the switch off does not reset the property; it only moves the phase to ZIPPING, and
     * the zip itself starts in beginZip.
     */
    fun onSwitchChecked(isChecked: Boolean) {
        if (isChecked) {
            SystemProperties.set("persist.sys.offlinelog", "1")
            onStatusChange(Statuses(DiagnosticRunningStatus.LOGGING))
            NotificationManager.showDiagnosticRunning()
        } else {
            onStatusChange(Statuses(DiagnosticRunningStatus.ZIPPING))
            NotificationManager.showDiagnosticPending()
        }
    }

    /**
     * This, onLater and uploadNow all stay in WAIT_UPLOAD and differ only in sub-status. doUpload
     * also uses this as its fallback when an upload fails.
     */
    fun onCancel() {
        onStatusChange(
            Statuses(
                DiagnosticRunningStatus.WAIT_UPLOAD,
                DiagnosticUploadStatus.ATTENTION_CANCEL
            )
        )
    }

    fun onLater() {
        onStatusChange(
            Statuses(DiagnosticRunningStatus.WAIT_UPLOAD, DiagnosticUploadStatus.ATTENTION_LATER)
        )
    }

    fun uploadNow() {
        onStatusChange(
            Statuses(
                DiagnosticRunningStatus.WAIT_UPLOAD,
                DiagnosticUploadStatus.CONSENT
            )
        )
    }

    /**
     * Only marks the phase; the transfer itself starts in doUpload.
     */
    fun prepareUpload() {
        onStatusChange(Statuses(DiagnosticRunningStatus.UPLOADING))
    }

    fun beginZip() {
        GlobalScope.launch {
            file = DiagnosticService.zipLogs()
            // A null, missing or empty zip sends the phase back to IDLE. A usable zip leads to
            // WAIT_UPLOAD with CHECK.
            if (file == null || !file!!.exists() || file!!.length() <= 0) {
                withContext(Dispatchers.Main) {
                    onZipDone(false)
                }
            } else {
                withContext(Dispatchers.Main) {
                    onZipDone(true)
                }
            }
        }
    }

    private fun onZipDone(success: Boolean) {
        if (success) {
            onStatusChange(
                Statuses(
                    DiagnosticRunningStatus.WAIT_UPLOAD,
                    DiagnosticUploadStatus.CHECK
                )
            )
        } else {
            onStatusChange(Statuses(DiagnosticRunningStatus.IDLE))
        }
    }


    /**
     * After a 2000 ms pause, it uploads the cached zip or a found log file. A missing file or a
     * false result leads to onCancel, while success deletes the log and resets to IDLE with
     * uploadDone set to true.
     */
    fun doUpload() {
        val uploadJob = GlobalScope.launch {
            delay(2000)
            val f = file ?: DiagnosticService.findLogFile()
            if (f == null || !f.exists()) {

                withContext(Dispatchers.Main) {
                    onCancel()
                }

            } else {
                val result = DiagnosticService.uploadLogs(f)
                if (!result) {
                    withContext(Dispatchers.Main) {
                        onCancel()
                    }
                } else {
                    deleteLog()
                    withContext(Dispatchers.Main) {
                        resetStatus(true)
                    }
                }
            }
        }
        // Give up on the upload if it is still running after a minute
        GlobalScope.launch {
            // 60 * 1000 = 60000 ms. If the upload has already finished or been cancelled, this
            // does nothing.
            delay(60 * 1000)
            if (!uploadJob.isCancelled && !uploadJob.isCompleted) {
                uploadJob.cancel()
                withContext(Dispatchers.Main) {
                    onCancel()
                }

            }
        }
    }

    /**
     * Prefers the file cached by beginZip and searches only when none is set.
     */
    fun deleteLog() {
        (file ?: DiagnosticService.findLogFile())?.let {
            FileUtil.delete(it)
        }
    }

    fun resetStatus(done: Boolean) {
        NotificationManager.cancelNotificationDiagnostic()
        _uploadDone.value = done
        onStatusChange(Statuses(DiagnosticRunningStatus.IDLE))
    }

    /**
     * Publishes the flag only; observers decide what it locks.
     */
    fun lockKey(lock: Boolean){
        _lockKey.value = lock
    }
}

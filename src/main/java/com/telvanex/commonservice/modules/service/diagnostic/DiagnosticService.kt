/*
 * Gathers device logs into one zip at the storage root, uploads it and expires stale copies.
 * zipLogs checks free space, writes system properties into a staging folder and zips the ANR,
 * log-collector and recovery folders into it. It then zips that folder into a file named with the
 * IMEI and the minute, and deletes the staging folder. uploadLogs sends that file and records the
 * returned file id with a save request. findLogFile keeps only the newest such zip and deletes it,
 * cancelling its notification, once it is over a day old.
 */
package com.telvanex.commonservice.modules.service.diagnostic

import android.provider.Settings
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.Config
import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.model.http.log.SaveLogRepo
import com.telvanex.commonservice.model.http.log.SaveLogReq
import com.telvanex.commonservice.modules.NotificationManager
import com.telvanex.commonservice.modules.http.FileUploader
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.ZipUtil
import java.io.DataOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DiagnosticService {
    private const val TAG = "DiagnosticService"

    /**
     * Staging folder: the three sub-zips and prop.txt are gathered here, the whole folder becomes
     * the final zip, and then it is deleted.
     */
    private const val OUTPUT = "/sdcard/Diagnostic/"
    private const val LOG_COLLECTOR = "/sdcard/LogCollector/"
    private const val OUTPUT_LOG_COLLECTOR = "/sdcard/Diagnostic/LogCollector.zip"
    private const val LOG_RECOVERY = "/cache/recovery/"
    private const val OUTPUT_RECOVERY = "/sdcard/Diagnostic/recovery.zip"
    private const val LOG_ANR = "/data/anr/"
    private const val OUTPUT_ANR = "/sdcard/Diagnostic/anr.zip"
    /**
     * Built on each read, so each zip's name carries the time it was made; zipLogs reads it once.
     */
    private val OUTPUT_F get() = run {
        val timestamp = SimpleDateFormat("yyyyMMddHHmm").format(Date(System.currentTimeMillis()))
        "/sdcard/${Config.IMEI}_$timestamp.zip"
    }

    /**
     * Reads a global setting and returns its stored text, falling back to the IDLE name when the
     * setting is unset.
     */
    fun checkLoggingStatus(): String {
        return Settings.Global.getString(
            BaseApplication.globalContext.contentResolver,
            "diagnostic_status"
        ) ?: DiagnosticRunningStatus.IDLE.name
    }

    /**
     * Uses two requests in order: the upload yields a file id, and the save request sends that id.
     * Any code other than the success code at either step returns false.
     */
    suspend fun uploadLogs(file: File): Boolean {
        // upload
        val uploadRepo = withContext(Dispatchers.IO) {
            FileUploader.execute(
                ChatFileType.LOG.ordinal,
                file.absolutePath
            )
        }
        if (uploadRepo.ckError != "S000001") {
            return false
        }
        val repo = withContext(Dispatchers.IO) {
            // The timestamp is sent in whole seconds, not milliseconds.
            val request = SaveLogReq((uploadRepo as UploadRepo).fid, System.currentTimeMillis() / 1000)
            XPHttpServiceExecutor.execute(
                null,
                request,
                FlowableFactory.getFlowable("/v2/watch/log/save", request, null)
            )
        }
        if (repo.ckError == "S000001") {
            // save
            repo as SaveLogRepo
            return true
        }
        return false
    }

    /**
     * Returns null when space is short or when the final zip is missing afterwards.
     */
    suspend fun zipLogs(): File? = withContext(Dispatchers.IO) {
        val folder = File(LOG_COLLECTOR)
        var size = 0L
        if (folder.exists()) {
            size += folder.walk().filter { it.isFile }.sumOf { it.length() }
            // A 10 MiB margin is added only when the collector folder exists; if it is absent, the
            // space check asks for zero bytes.
            size += 10 * 1024 * 1024
        }
        if (!FileUtil.isSpaceAvailable(size)) return@withContext null

        val outputDir = FileUtil.makeDir(OUTPUT)

        withContext(Dispatchers.IO) {
            // Feeds getprop to a shell, so prop.txt lands in the staging folder created just
            // above.
            Runtime.getRuntime().exec("sh").apply {
                outputStream.let { os ->
                    DataOutputStream(os).apply {
                        writeBytes("getprop > ${OUTPUT}prop.txt")
                        flush()
                        // Closing stdin lets the shell exit, so waitFor returns once prop.txt is
                        // written.
                        close()
                    }
                }
                waitFor()
            }
        }
        // All three sub-zips must be in the staging folder before it is zipped below.
        ZipUtil.zipFolder(LOG_ANR, OUTPUT_ANR)
        ZipUtil.zipFolder(LOG_COLLECTOR, OUTPUT_LOG_COLLECTOR)
        ZipUtil.zipFolder(LOG_RECOVERY, OUTPUT_RECOVERY)
        val outputF = OUTPUT_F
        ZipUtil.zipFolder(OUTPUT, outputF)

        // Removes the staging copies; the result lives only in outputF.
        FileUtil.delete(outputDir)

        return@withContext File(outputF).takeIf { it.exists() }
    }

    /**
     * Returns the newest matching zip under a day old, or null. It deletes every older match, and
     * deletes the newest one too if it has expired.
     */
    fun findLogFile(): File? {
        // newest date suffix first
        val comparator = Comparator<File> { o1, o2 ->
            val date1 = o1.nameWithoutExtension.split("_").last().toLongOrNull()
            val date2 = o2.nameWithoutExtension.split("_").last().toLongOrNull()
            // Pairs where either suffix is not a number compare as equal, so those files keep no
            // set position.
            if (date1 != null && date2 != null) {
                date2.compareTo(date1)
            } else {
                0
            }
        }
        val targets = File("/sdcard/").listFiles(LogFileFilter())?.sortedWith(comparator)
        var target = if (targets.isNullOrEmpty()) {
            null
        } else {
            // Every file but the first in sorted order is deleted.
            targets.forEach {
                if (it != targets.first()) {
                    FileUtil.delete(it)
                }
            }
            targets.first()
        }

        if (target != null && target.exists()) {
            // A suffix that is not a number becomes 0, so the file always counts as expired.
            val fDate = target.nameWithoutExtension.split("_").last().toLongOrNull() ?: 0
            // The cutoff uses the same yyyyMMddHHmm pattern, so comparing the two Longs orders
            // them by time.
            val thresholdDate = SimpleDateFormat("yyyyMMddHHmm").format(Date(System.currentTimeMillis() - 24 * 3600 * 1000L)).toLong()
            // older than about a day
            if (fDate < thresholdDate) {
                NotificationManager.cancelNotificationDiagnostic()
                FileUtil.delete(target)
                target = null
            }
        }
        return target
    }
}

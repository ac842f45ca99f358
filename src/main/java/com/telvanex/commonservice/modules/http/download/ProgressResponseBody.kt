/*
 * Wraps a ResponseBody so that reading its source reports download progress to a ProgressListener
 * in whole percent. The content type and length come from the wrapped body. contentLength also
 * stores the total as a double in length, and the percentage divides by it, so contentLength must
 * run before the first read.
 */
package com.telvanex.commonservice.modules.http.download

import android.util.Log
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import java.io.IOException

class ProgressResponseBody : ResponseBody {

    private var bufferedSource: BufferedSource? = null
    private val responseBody: ResponseBody
    private val progressListener: ProgressListener

    constructor(responseBody: ResponseBody, listener: ProgressListener) {
        this.responseBody = responseBody
        this.progressListener = listener
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        length = responseBody.contentLength().toDouble()
        return responseBody.contentLength()
    }

    internal var length: Double = 0.toDouble()//文件总大小,字节单位

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // The wrapped source is built once and cached, so repeated source() calls share one
            // stream and one running byte count.
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {

        return object : ForwardingSource(source) {
            var totalBytesRead: Long = 0 //已下载字节大小(字节单位)
            var lastProgress: Double = 0.toDouble()

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead: Long = super.read(sink, byteCount)
                // At end of stream read returns -1 and adds nothing. For example, a 5000-byte body
                // gives 5000 / 5000.0 * 100 == 100.0 after the last chunk, and the -1 read that
                // follows reports 100 again.
                totalBytesRead += if (bytesRead == -1L) 0L else bytesRead
                val progress = totalBytesRead / length * 100
                Log.d("ProgressResponseBody", "progress: $progress; lastProgress: $lastProgress")
                // lastProgress moves, and the listener is told, only on a gain of at least one point
                // or at exactly 100. For example, 10.0 to 10.6 is ignored, while 11.2 is reported.
                if (progress == 100.0 || progress - lastProgress >= 1) {//防抖处理
                    lastProgress = progress
                    // toInt truncates, so 11.9 is reported as 11.
                    progressListener.onProgress(progress.toInt())
                }
                return bytesRead
            }
        }
    }

}

/*
 * Runs a blocking Retrofit download on the IO dispatcher and passes a successful body to an
 * anonymous FileCallBack. That callback's onSuccess and onError write the local result, which
 * becomes the return value.
 */
package com.telvanex.commonservice.modules.http

import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.http.download.FileCallBack
import com.telvanex.commonservice.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileDownloader {
    private const val TAG = "FileDownloader"

    /**
     * Downloads url into folder/fileName on the IO dispatcher, reporting progress to listener.
     * Returns the saved file, or null on any failure (HTTP error, I/O error, bad URL).
     */
    suspend fun execute(url: String, fileName: String, folder: String, listener: ProgressListener): File? =
        withContext(Dispatchers.IO) {
            // result stays null unless onSuccess sets it. It is read after saveFile returns, so
            // only a callback made before that return counts.
            var result: File? = null
            try {
                // execute blocks this IO thread until the response arrives. Progress reaches
                // listener through the client that downloadRetrofit builds.
                val response = RetrofitFactory.downloadRetrofit(listener).download(url).execute()
                val body = response.body()
                // A successful status with a null body goes to the else branch and logs the HTTP
                // code.
                if (response.isSuccessful && body != null) {
                    object : FileCallBack<File>(folder, fileName) {
                        override fun onError(e: Throwable) {
                            Logger.w(TAG, "save $fileName failed: ${e.message}")
                            // An onError that follows onSuccess clears the file that was already
                            // set.
                            result = null
                        }

                        override fun onSuccess(file: File) {
                            result = file
                        }
                    }.saveFile(body)
                } else {
                    Logger.w(TAG, "download $url failed: http ${response.code()}")
                }
            } catch (e: Exception) {
                Logger.w(TAG, "download $url failed: ${e.message}")
            }
            result
        }
}

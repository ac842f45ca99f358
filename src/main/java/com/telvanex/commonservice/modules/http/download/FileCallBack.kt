/*
 * Writes a downloaded response body into a named file under a given folder and reports the outcome
 * through two abstract callbacks that subclasses implement. saveFile creates the folder when it is
 * absent, copies the stream in 2048-byte chunks, flushes, and then passes the file to onSuccess.
 * An IOException while opening or writing calls onError instead. Both streams are closed in
 * finally, and a failure there also calls onError, so one call can report success and then an
 * error.
 */
package com.telvanex.commonservice.modules.http.download

import android.util.Log
import okhttp3.ResponseBody
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

abstract class FileCallBack<T> {

    private val destFileDir: String // 存储目标文件夹的路径
    private val destFileName: String // 存储文件的名称

    constructor(destFileDir: String, destFileName: String) {
        this.destFileDir = destFileDir
        this.destFileName = destFileName
    }

    abstract fun onError(e: Throwable)

    abstract fun onSuccess(file: File)

    fun saveFile(body: ResponseBody) {
        var input: InputStream? = null
        val buf = ByteArray(2048)
        var len = 0
        var fos: FileOutputStream? = null
        try {
            input = body.byteStream()
            val dir = File(destFileDir)

            if (!dir.exists()) {
                // If mkdirs cannot create the folder, opening the file below throws
                // FileNotFoundException, which reaches onError.
                dir.mkdirs()
            }

            val file = File(dir, destFileName)
            fos = FileOutputStream(file)
            while (input.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fos.flush()
            this@FileCallBack.onSuccess(file)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            this@FileCallBack.onError(e)
        } catch (e: IOException) {
            e.printStackTrace()
            this@FileCallBack.onError(e)
        } finally {
            try {
                if (input != null) {
                    input.close()
                }

                if (fos != null) {
                    fos.close()
                }
            } catch (e: IOException) {
                e.message?.let { Log.e("saveFile", it) }
                this@FileCallBack.onError(e)
            }
        }
    }
}

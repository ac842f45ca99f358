package com.telvanex.commonservice.utils

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

object ShellUtils {
    /**
     * I/O failures are printed and swallowed, so the caller gets no sign that the write did not
     * happen.
     */
    fun writeValue(filePath: String?, value: ByteArray?) {
        try {
            val fPutStream = FileOutputStream(filePath)
            fPutStream.write(value)
            fPutStream.flush()
            fPutStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns only the first line, trimmed; an empty file gives "". A missing file or an I/O error
     * returns a message string instead of throwing, so callers cannot tell it from real content.
     */
    fun cat(fileName: String): String {
        // Trimming with <= ' ' drops spaces and control characters at both ends.
        val trimmedFileName = fileName.trim { it <= ' ' }
        val fileHandle = File(trimmedFileName)
        if (!fileHandle.exists()) {
            Log.d("ShellUtils", "File is not found. $trimmedFileName")
            return "File is not found. [$trimmedFileName]"
        }
        try {
            val fileReader = FileReader(fileHandle)
            val bufferedReader = BufferedReader(fileReader)
            // Closing the BufferedReader also closes the FileReader under it.
            val lineText = bufferedReader.use { it.readLine() }
            return lineText?.trim { it <= ' ' } ?: ""
        } catch (e: IOException) {
            Log.d("ShellUtils", "File I/O Error : " + e.message)
        }
        return "File Operation ERROR."
    }
}

/*
 * Computes MD5 digests as lowercase hex, either of a string's bytes or of a file read in 1 KB
 * chunks; both paths end in toHex, which pads each byte to two characters.
 */
package com.telvanex.commonservice.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object Md5Util {
    /**
     * A null string skips hashing, so toHex gets null and an empty string comes back.
     */
    fun md5(str: String?): String {
        val digest = MessageDigest.getInstance("MD5")
        var bs: ByteArray? = null
        if (str != null) {
            bs = digest.digest(str.toByteArray())
        }

        return toHex(bs)
    }

    fun getFileMD5(filename: String?): String? {
        var fis: FileInputStream? = null
        if (filename == null) return null
        val file = File(filename)
        if (file.exists() && file.isFile) {
            val buffer = ByteArray(1024)
            var len: Int
            var digest: MessageDigest? = null
            try {
                digest = MessageDigest.getInstance("MD5")
                fis = FileInputStream(file)
                // read gives -1 only at end of file, and only the bytes actually read go into the
                // digest.
                while (-1 != fis.read(buffer).also { len = it }) {
                    digest.update(buffer, 0, len)
                }
            } catch (e: Exception) {
                return null
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return toHex(digest!!.digest())
        }
        return null
    }

    private fun toHex(byteArray: ByteArray?): String {
        val md5str = java.lang.StringBuilder()
        byteArray?.let {
            for (byte in it) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // yields "ff".
                val a = byte.toInt() and 0xFF
                val x = Integer.toHexString(a)
                if (x.length == 1) { // 每个字节由两个字符表示，位数不够，高位补0
                    md5str.append("0").append(x)
                } else {
                    md5str.append(x)
                }
            }
        }
        return md5str.toString()
    }
}

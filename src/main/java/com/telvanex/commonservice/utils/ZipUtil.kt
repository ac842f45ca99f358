package com.telvanex.commonservice.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtil {
    private const val TAG = "ZipUtil"

    /**
     * Zips the folder (or file) at src into the archive dest; entries are named relative to src.
     * A missing src leaves no archive.
     */
    fun zipFolder(src: String, dest: String) {
        val source = File(src)
        if (!source.exists()) {
            Logger.d(TAG, "zipFolder: $src not found")
            return
        }
        File(dest).parentFile?.mkdirs()
        ZipOutputStream(FileOutputStream(dest)).use { zos ->
            source.walkTopDown().filter { it.isFile && it.absolutePath != File(dest).absolutePath }.forEach { f ->
                val name = if (source.isFile) f.name else f.relativeTo(source).path
                zos.putNextEntry(ZipEntry(name))
                FileInputStream(f).use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /**
     * Unzips the archive into the folder; entries that would land outside it are skipped.
     */
    fun unzipFile(zipPath: String, targetPath: String) {
        val target = File(targetPath)
        target.mkdirs()
        ZipInputStream(FileInputStream(zipPath)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val out = File(target, entry.name)
                if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) {
                    Logger.e(TAG, "unzipFile: skip ${entry.name}")
                } else if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { zis.copyTo(it) }
                }
                entry = zis.nextEntry
            }
        }
    }
}

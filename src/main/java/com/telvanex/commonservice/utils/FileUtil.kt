/*
 * Builds a fixed folder tree on external storage and offers copy, move and recursive delete
 * helpers over java.io.File. The root path is lazy, but the public media paths are built from it
 * when the object initializes, so the first use of FileUtil creates the root folder. initMediaDirs
 * then creates each media folder and a ".nomedia" entry inside it. renameFile moves a file by
 * copying and then deleting it. copyDir walks the tree through makeDir and copyFile.
 */
package com.telvanex.commonservice.utils

import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {

    /**
     * Built on first read, which happens as soon as the path fields below are set up; the result
     * of mkdirs is ignored.
     */
    private val rootPath: String by lazy {
        val path = StringBuilder("/sdcard/").append("xpchatdata/")
        val filePath = File(path.toString())
        if (!filePath.exists()) {
            filePath.mkdirs()
        }
        path.toString()
    }

    const val FLAG_NO_MEDIA = ".nomedia"

    /**
     *  File Directory
     */
    val profilePath = rootPath + "profile/"
    private val profileNoMediaPath = profilePath + FLAG_NO_MEDIA
    val photoPath = rootPath + "photo/"
    private val photoNoMediaPath = photoPath + FLAG_NO_MEDIA
    val voicePath = rootPath + "voice/"
    private val voiceNoMediaPath = voicePath + FLAG_NO_MEDIA
    val videoPath = rootPath + "video/"
    private val videoNoMediaPath = videoPath + FLAG_NO_MEDIA
    val musicPath = rootPath + "music/"
    private val musicNoMediaPath = musicPath + FLAG_NO_MEDIA
    const val RINGTONE_PATH = "/sdcard/Ringtones/"
    const val watchfacePath = "/sdcard/WatchFace/"
    private val watchfaceNoMediaPath = watchfacePath + FLAG_NO_MEDIA

    fun initMediaDirs() {
        makeDir(profilePath)
        // Each ".nomedia" entry goes through makeDir, so it is created as a directory by mkdirs;
        // an entry that already exists is left as it is.
        makeDir(profileNoMediaPath)
        makeDir(photoPath)
        makeDir(photoNoMediaPath)
        makeDir(voicePath)
        makeDir(voiceNoMediaPath)
        makeDir(videoPath)
        makeDir(videoNoMediaPath)
        makeDir(musicPath)
        makeDir(musicNoMediaPath)
        makeDir(watchfacePath)
        makeDir(watchfaceNoMediaPath)
    }

    @Throws(IOException::class)
    fun renameFile(input: String, output: String) {
        // The source is deleted only after copyFile returns, so if the copy throws, the input
        // stays in place.
        copyFile(input, output)
        deleteFile(input)
    }

    fun makeDir(path: String): File {
        val fileDir = File(path)
        // The result of mkdirs is ignored, so the returned File may not exist if creation failed.
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        return fileDir
    }

    @Throws(IOException::class)
    fun copyDir(input: File, output: File) {
        // A missing or non-directory input does nothing. The top-level output folder must already
        // exist, because only subfolders are created here.
        if (input.exists() && input.isDirectory) {
            val fileList = input.listFiles()
            if (fileList != null) {
                for (child in fileList) {
                    if (child.isFile) {
                        copyFile(child.absolutePath, output.absolutePath + File.separator + child.name)
                    } else if (child.isDirectory) {
                        // The subfolder is created before the recursive call, so the files copied
                        // into it have a parent.
                        val makedir = makeDir(output.absolutePath + File.separator + child.name + "/")
                        copyDir(child, makedir)
                    }
                }
            }
        }
    }

    /**
     * Deletes at once, each directory's children before the directory itself.
     */
    fun delete(dir: File) {
        if (dir.exists() && dir.isDirectory) {
            val fileList = dir.listFiles()
            if (fileList != null) {
                for (child in fileList) {
                    if (child.isFile) {
                        child.delete()
                    } else if (child.isDirectory) {
                        delete(child)
                    }
                }
            }
            // This runs after the children are removed, because File.delete cannot remove a
            // non-empty directory; its false result is ignored.
            dir.delete()
        } else if (dir.isFile) {
            dir.delete()
        }
    }

    fun isSpaceAvailable(size: Long): Boolean {
        val space = Environment.getExternalStorageDirectory().usableSpace
        // The check is strict, so with 100 bytes free, a size of 100 returns false.
        return space > size
    }

    @Throws(IOException::class)
    private fun copyFile(input: String, output: String) {
        try {
            val inputFile = File(input)
            val outputFile = File(output)
            val inputChannel = FileInputStream(inputFile).channel
            // FileOutputStream truncates an existing output file, and the transfer starts at
            // position 0 for the input's full size.
            val outputChannel = FileOutputStream(outputFile).channel
            try {
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size())
            } catch (e: IOException) {
                // The error is logged and rethrown, so renameFile stops before deleting anything.
                e.printStackTrace()
                throw e
            } finally {
                inputChannel.close()
                outputChannel.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            throw e
        }

    }

    private fun deleteFile(file: String) {
        val inputFile = File(file)
        inputFile.delete()
    }
}

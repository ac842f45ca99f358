/*
 * Unpacks a downloaded watch face archive into a folder named after entity.title under
 * FileUtil.watchfacePath. It first creates that folder and a .nomedia entry, then extracts.
 * isInsideFolder stops titles whose resolved path leaves the base folder.
 */
package com.telvanex.commonservice.modules.goplay

import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.ZipUtil

import java.io.File

object WatchfaceManager : BaseContentManager {

    private const val TAG = "WatchfaceManager"

    override fun onDownload(entity: GoplayContentDbEntity, file: File) {
        // here we can get watch face
        val targetPath = FileUtil.watchfacePath + entity.title + "/"
        val nomediaFilePath = "$targetPath.nomedia"
        val folder = File(targetPath)
        // A title such as "../x" resolves outside watchfacePath, so the method returns without
        // creating or extracting anything.
        if (!isInsideFolder(File(FileUtil.watchfacePath), folder)) {
            return
        }
        if (!folder.exists()){
            folder.mkdirs()
        }
        // .nomedia keeps the extracted files out of the media scanner
        val f = File(nomediaFilePath)
        if (!f.exists()){
            f.mkdir()
        }
        ZipUtil.unzipFile(file.absolutePath, targetPath)
    }

    private fun isInsideFolder(base: File, target: File): Boolean {
        // The added separator keeps a sibling such as "faces2" from matching base "faces". An
        // empty title also fails, because the target then resolves to the base itself.
        val basePath = base.canonicalPath + File.separator
        return target.canonicalPath.startsWith(basePath)
    }

}

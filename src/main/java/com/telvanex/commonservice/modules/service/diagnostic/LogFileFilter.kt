/*
 * Accepts only names that start with the device IMEI and an underscore and end in .zip; null names
 * are rejected.
 */
package com.telvanex.commonservice.modules.service.diagnostic

import com.telvanex.commonservice.model.Config
import java.io.File
import java.io.FilenameFilter

internal class LogFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name?.endsWith(".zip") ?: false && name?.startsWith(Config.IMEI + "_") ?: false
    }

}

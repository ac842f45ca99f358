package com.telvanex.commonservice.model

import android.os.Build
import android.os.SystemProperties

/**
 * The watch's identity and the init credentials. The IMEI is the device's own property, read on
 * every use, as ServerInfo reads it.
 */
object Config {
    val IMEI: String
        get() = SystemProperties.get("persist.zs.imei.number")

    // Credentials of the init call (/v2/init); the cloud holds the same pair.
    const val INIT_KEY = "INIT_KEY_PLACEHOLDER"
    const val INIT_SECRET = "INIT_SECRET_PLACEHOLDER"

    val MODEL: String = Build.MODEL

    // 成人模式0  儿童模式1
    const val DEVICE_ATTRIBUTE = "1"
    val DEVICE_TYPE: String = Build.DEVICE
}

/*
 * Holds the server URLs, port and API key and secret, with volatile fields so writes from one
 * thread are visible to others. The private secret is reached only through its getter and setter,
 * and the getter can regenerate it.
 */
package com.telvanex.commonservice.model.infobean

import android.os.SystemProperties

import com.telvanex.commonservice.model.Config
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.Md5Util

data class ServerInfo(
    @Volatile
    var initUrl: String = "https://api.example",

    @Volatile
    var serverUrl: String = "https://api.example",

    @Volatile
    var serverPort: Int = 443,

    @Volatile
    var apiKey: String = Config.INIT_KEY,

    @Volatile
    var apiSecret: String = Config.INIT_SECRET,

    @Volatile
    private var imeiSecret: String = ""
) {

    fun getImeiSecret(isRefreshToken: Boolean): String {
        if (isRefreshToken) {
            // The new secret is the MD5 of the IMEI system property joined with the current time
            // in milliseconds.
            imeiSecret = Md5Util.md5(SystemProperties.get("persist.zs.imei.number") + System.currentTimeMillis())
        }
        Logger.d("ServerInfo", "getImeiSecret")
        return imeiSecret
    }

    fun setImeiSecret(secret: String) {
        imeiSecret = secret
        Logger.d("ServerInfo", "setImeiSecret~!~!")
    }
}

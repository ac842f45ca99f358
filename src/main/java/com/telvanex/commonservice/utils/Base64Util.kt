package com.telvanex.commonservice.utils

import android.util.Base64
import java.nio.charset.StandardCharsets.UTF_8

object Base64Util {
    fun encode(data: ByteArray?, flags: Int): String {
        return if (data == null) "" else Base64.encodeToString(data, flags)
    }

    fun decode(str: String, flags: Int = Base64.DEFAULT): String {
        return String(Base64.decode(str, flags), UTF_8)
    }
}

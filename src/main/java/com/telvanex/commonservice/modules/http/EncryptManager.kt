/*
 * Builds authentication values for HTTP requests. It encrypts the IMEI with AES, taking both key
 * and IV from the MD5 of the secret. It also computes HMAC-SHA256 signatures over newline-joined
 * request fields.
 */
package com.telvanex.commonservice.modules.http

import com.telvanex.commonservice.utils.AESUtil
import com.telvanex.commonservice.utils.HmacUtil
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.Md5Util

object EncryptManager {

    fun encryptImei(imei: String, secret: String): String {
        val md5Pin = Md5Util.md5(secret)
        // substring(8, 24) takes 16 characters, so md5Pin must be at least 24 characters long, or
        // this throws.
        val ivStr = md5Pin.substring(8, 24)
        return AESUtil.encryptAES(md5Pin, ivStr, imei)!!
    }

    fun encryptSignature(secretKey: String, contentType: String, method: String,
                         date: String, body: String?, url: String) : String {
        val md5Body = Md5Util.md5(body)
        // GET and DELETE sign only method, date and url, as in "GET\n<date>\n<url>"; the body hash
        // and contentType are left out.
        val contentStr = if (method == "GET" || method == "DELETE")
            "$method\n$date\n$url"
        else
            "$method\n$md5Body\n$contentType\n$date\n$url"
        Logger.d("EncryptManager", "content:$contentStr" )
        return HmacUtil.hmacSha256(secretKey, contentStr)
    }

    fun encryptMultiMediaSignature(secretKey: String, method: String,
                                   date: String, file: String, url: String) : String {
        // The multimedia signature hashes the file string and never includes a content type.
        val md5File = Md5Util.md5(file)
        val contentStr = "$method\n$md5File\n$date\n$url"
        return HmacUtil.hmacSha256(secretKey, contentStr)
    }

}
